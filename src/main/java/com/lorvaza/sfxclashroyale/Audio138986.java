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
 * Acts as its own click listener for the transport buttons, and as the item-click and context-menu
 * listener that PlaylistAdapter calls with row positions. Row positions are used directly as
 * playlist indexes, so the adapter and the playlist field must describe the same list.
 */
public class Audio138986 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * -1 means no app name has been chosen yet. onCreate replaces it with
     * AppNames.getDefaultIndex, and the share actions use it for the fallback "listening to" text
     * when no track can be described.
     */
    int appNameId = -1;
    private static boolean enabled = true;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * whether the "material" parent can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Assigned in onServiceConnected and cleared in onDestroy. Every use checks it for null first,
     * because user actions and broadcasts can arrive before the binding completes.
     */
    private AudioService audioService;
    /**
     * The pending pair holds the context-menu request code (1 ringtone, 2 notification, 3 alarm)
     * and the playlist position while a permission dialog, the system settings screen or the
     * runtime permission prompt is open. -1 in either means nothing is pending, and every path
     * that finishes or abandons a request resets both.
     */
    private int pendingRequest = -1;
    private int pendingIndex = -1;
    /**
     * Overwritten in onStart from PodcastPreferences.getPlayerType.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcast;
    private Toast toast = null;
    private int savedPosition = -536870913;
    private int savedDuration = -536870913;
    /**
     * serviceBound is true between onServiceConnected and onStop or onServiceDisconnected.
     * serviceBinding marks a bind call already in progress. onStart binds only when both are
     * false, which keeps a second bindService from being issued for the same connection.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Null until onCreate builds it from resources or a PLAYLIST_LOADED / PLAYLIST_EXPANDED
     * broadcast delivers it from the playlist manager; every user action checks it for null.
     */
    private Playlist playlist;
    /**
     * Receives the playback service from the bind made in onStart or playTrack, then reconciles
     * that service's playlist with this screen's before any deferred auto-play runs.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder is expected to be a ServiceBinder whose serviceRef holds the service
            // instance; any other binder type makes this cast throw ClassCastException.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;

            if (Audio138986.this.playlist != null && audioService != null)
            {
                final Playlist currentPlaylist = audioService.getPlaylist();
                // When the service has no playlist or an empty one, this screen's playlist becomes
                // the service's playlist, with auto-play turned off so that handing it over starts
                // nothing.
                if (currentPlaylist == null || currentPlaylist.size() == 0)
                {
                    // No current playlist, so use ours instead
                    audioService.setPlaylist(Audio138986.this.playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    // When the service is already playing this same playlist, the screen adopts
                    // the service's instance so the highlighted row and position match real
                    // playback, and the adapter is pointed at that instance. A different,
                    // non-empty service playlist is left untouched.
                    if (Audio138986.this.playlist.isSamePlaylist(currentPlaylist))
                    {
                        Audio138986.this.playlist = currentPlaylist;
                        audioService.playerType = 1;

                        audioService.setAutoPlay(false);

                        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }

                // Auto-play was deferred because the service was not yet connected. A specific
                // track from the "AutoPlayTrack" extra takes priority over autoPlayFirst, and both
                // flags are cleared so the request fires only once.
                if (Audio138986.this.autoPlayTrack >= 0)
                {
                    playTrack(Audio138986.this.autoPlayTrack);
                    Audio138986.this.autoPlayTrack = -1;
                    Audio138986.this.autoPlayFirst = false;
                }
                else if (Audio138986.this.autoPlayFirst)
                {
                    playTrack(0);
                    Audio138986.this.autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; the audioService reference is kept until onDestroy, so
            // later null checks on it still pass after a disconnect.
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    /**
     * On connect, the cache service is pointed at the shared "audio_cache.dat" store first, and
     * then mergeAndDelete is called for this screen's own "Audio138986_cache.dat". Selecting first
     * makes the shared store the target of the merge.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio138986_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // The loader reference is dropped along with the flag when the cache service
            // disconnects.
            playlistLoader = null;
        }
    };

    /**
     * Inflated in onCreateDialog for dialog 2 and reused by onPrepareDialog, which fills it from
     * the trackInfo fields each time the dialog is shown.
     */
    private View trackInfoView;

    /**
     * Values shown by the track-info dialog: a scroll offset and one text per section. They are
     * written before showDialog(2), saved in onSaveInstanceState and restored in onCreate, so an
     * open dialog reappears with the same contents after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * pendingItem is the item whose details are being fetched while progress dialog 3 is up;
     * pendingTask is the running fetch, which can be cancelled from that dialog or from onDestroy.
     * pendingItem is saved as "GettingTrackInfo" so the fetch can restart after recreation.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * The stream URL that last failed with error -3 or -1; isNewUrl compares against it so that
     * stream is not queried again. volatile makes a write from the listener callback visible to
     * later reads on the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable reports that the track resources need the playlist manager.
     * It decides whether onCreate loads or builds the playlist, whether onRestart reloads it and
     * whether onStop saves it.
     */
    private boolean playlistExpandable;
    private boolean autoPlayFirst;

    /**
     * Gate which context-menu entries onCreateItemContextMenu adds, and are checked again in
     * onContextItemSelected before the matching action runs.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;

    private PrefetchTask prefetchTask;
    private AudioCacheService audioCacheService;
    private PlaylistLoader playlistLoader;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause. In a configuration
     * change that callback runs after onPause and onStop, so onDestroy sees true and leaves
     * playback running; in a real exit it stays false and playback is stopped.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item whose action view is used as a busy indicator. It is null before the
     * menu exists or when refresh is removed, and progressWhenReady then remembers that the
     * spinner was asked for.
     */
    private MenuItem refreshItem;
    private boolean progressWhenReady;
    /**
     * needRefreshAction keeps the refresh item in the options menu; it is set only for expandable
     * playlists and survives recreation through the saved state.
     */
    private boolean needRefreshAction;
    private boolean showShareAction = false;
    /**
     * True while the track-info dialog is meant to be visible; cleared by its OK and cancel
     * handlers, and saved so onCreate can tell whether to restore it.
     */
    boolean showingTrackInfo;
    private boolean blinkOn = false;
    /**
     * Created when the activity is constructed on the main thread, so runnables posted from the
     * fetch listeners run on the UI thread, where dialogs may be shown.
     */
    private final Handler handler = new Handler();
    /**
     * The display rotation captured in onCreate; onPause compares the current rotation with it to
     * tell a rotation from the user leaving.
     */
    private int displayRotation = -1;

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * True only when the service is connected, a playlist exists and the service's playlist is the
     * same playlist. Prev/next use this to choose between commanding the service and moving the
     * local selection, and AudioServiceReceiver uses it to ignore broadcasts about other
     * playlists.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Builds the share text for one item. A title with extra fields becomes "title (album, artist,
     * year)", keeping only the non-empty fields, so title "Boom" with only artist "Drum" gives
     * "Boom (Drum)". A title with no extras is used alone. With no title, the uri is used if
     * present. Remote items also get the uri appended after the title part. The result is always
     * formatted through the listening_to resource.
     */
    private String describeItem(AudioItem item)
    {
        String status = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear)
                {
                    status = title + " (";
                    if (hasAlbum)
                    {
                        status += album;
                        if (hasArtist)
                        {
                            status += ", " + artist;
                        }
                        if (hasYear)
                        {
                            status += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        status += artist;
                        if (hasYear)
                        {
                            status += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        status += year;
                    }
                    status += ")";
                }
                else
                {
                    status = title;
                }
                // For a remote item the link is added after a single space, so a shared message
                // both names the track and points to its source.
                if (item.isRemote())
                    status = status + ((status.length() > 0) ? " " : "") + item.uri;
            }
            else
            {
                String source = item.uri;
                if (source != null && source.length() > 0)
                    status = item.uri;
            }
        }

        // status is the argument of the listening_to format string, so even an empty status
        // produces the resource's fixed text.
        return getString(R.string.listening_to, status);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * The same listener receives both the OK and the Cancel button and tells them apart by the
     * `which` value. The cancel listener covers back-press and touches outside the dialog, which
     * reach neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Records the request before asking, because the answer arrives later in onActivityResult with
     * code 50 and the pending pair is all that links it back. OK opens the system write-settings
     * screen for this package; Cancel, any other button, or dismissal clears the pair so a stale
     * request cannot resume later.
     */
    private void requestWriteSettings(final int requestCode, final int index)
    {
        pendingRequest = requestCode;
        pendingIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.lorvaza.sfxclashroyale"));
                                startActivityForResult(intent, 50); // WRITE_SETTINGS
                                } break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequest = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    pendingRequest = -1;
                    pendingIndex = -1;
                }
            });
    }

    /**
     * Before API 23 (Marshmallow) write-settings access is granted at install, so the result is
     * true; from API 23 on, Settings.System.canWrite gives the live answer.
     */
    private boolean canWriteSettings()
    {
        boolean okay = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            okay = Settings.System.canWrite(this);
        }
        return okay;
    }

    /**
     * Maps the ringtone type codes 1, 2 and 4 to their display names. These equal
     * RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM, whereas the menu request
     * codes are 1, 2 and 3; any other value throws IllegalArgumentException.
     */
    private String getTypeName(int ringtoneType)
    {
        final int resId;
        switch (ringtoneType)
        {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Reports no telephony only when a TelephonyManager exists and says PHONE_TYPE_NONE. A null
     * manager counts as having telephony, so the ringtone entry stays offered in that case.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return !(tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Asks the playlist manager service to load "Audio138986_playlist.json", accepting a saved
     * copy no older than maxAgeMillis (86400000 ms is 24 hours). The answer comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void requestPlaylistLoad(long maxAgeMillis)
    {
        Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio138986.PlaylistManager.action.LOAD",
                null, this, Audio138986_PlaylistManager.class);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio138986_playlist.json");
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Expands the refresh item's action view as a busy indicator. If the options menu has not been
     * created yet, progressWhenReady is set instead, and onCreateOptionsMenu starts the indicator
     * once the item exists.
     */
    private void startRefreshProgress()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        }
        else
            progressWhenReady = true;
    }

    /**
     * Collapsing is skipped when the item does not exist, but progressWhenReady is always cleared
     * so a later menu creation does not start a spinner that is no longer wanted.
     */
    private void stopRefreshProgress()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    // True when the URL differs from the last one that failed
    private boolean isNewUrl(final String html)
    {
        // A null value gives false, so an item without a uri goes straight to the empty-info
        // dialog rather than starting a fetch.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * True only when the cache service is connected, the name is non-empty and the path the
     * service resolves for it exists on storage; PrefetchTask uses this to decide whether a saved
     * download is still real.
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0 &&
                new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Fills the dialog fields from live-stream metadata. When metadata is present (compared by
     * reference with the value TrackInfo2.empty() returns), the current song is put two line
     * breaks under the item title, so "Radio" playing "Song A" shows "Radio", a blank line, then
     * "Song A". The status, listener counts, peak, maximum and bitrate each take one line of the
     * stream section. Artist, album and year are emptied so the dialog hides those sections.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 metadata)
    {
        String shoutcastInfo;
        if (metadata != null && metadata != TrackInfo2.empty())
        {
            final String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle()
                    : item.title;
            shoutcastInfo = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clearing the pending task and item first means a late cancel of the progress dialog finds
     * nothing to cancel. The dialog swap is posted because the metadata listener may call in from
     * outside the UI thread, and showDialog must run on it.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 metadata)
    {
        pendingTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The progress dialog is removed rather than dismissed, so the next fetch
                    // creates a fresh one and runs onPrepareDialog for it again.
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Gives the service a newly loaded or expanded playlist while keeping what is playing
     * selected. If the service's playlist neither matches the old one here nor shares identity
     * with the new one, the method returns and the service keeps its own playlist. Otherwise the
     * selection is the service's current index when that index still points at the service's
     * current item; failing that, the current item is found in the new playlist by item, then by
     * uri. An index is applied only when valid, and the playback position is copied over so
     * playback resumes at the same point.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                if (!servicePlaylist.matches(this.playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    int selectedIndex = servicePlaylist.getCurrentIndex();
                    if (selectedIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(selectedIndex), audioService.getCurrentItem()))
                    {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            selectedIndex = newPlaylist.indexOf(currentItem);
                            if (selectedIndex == -1)
                            {
                                selectedIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            selectedIndex = -1;
                        }
                    }
                    // A -1 from either lookup fails this check, so the new playlist keeps whatever
                    // current index it was built with.
                    if (newPlaylist.isValidIndex(selectedIndex))
                    {
                        newPlaylist.setCurrentIndex(selectedIndex);
                    }
                }
                newPlaylist.playbackPosition = audioService.getPlaybackPosition();
            }
            // Reached also when the service had no playlist at all, so the first playlist to
            // arrive is always handed over.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1) for a row already gone, are
     * ignored before anything plays.
     */
    @Override
    public void onItemClick(final int position)
    {
        if (position < 0)
            return;

        playTrack(position);

        analyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", "Audio138986");
    }

    /**
     * Continues a set-as request once write-settings access is known. Without the storage
     * permission it shows a rationale dialog or asks directly, and the answer arrives in
     * onRequestPermissionsResult under this same request code. With the permission it maps request
     * code 1→ringtone type 1, 2→2 and 3→4, then clears the pending pair.
     */
    private void setItemAs(final int requestCode, final int index)
    {
        pendingRequest = requestCode;
        pendingIndex = index;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The stored pendingRequest equals the requestCode just
                                    // recorded, so the permission result is routed to the same
                                    // case in onRequestPermissionsResult.
                                    ActivityCompat.requestPermissions(Audio138986.this,
                                            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            Audio138986.this.pendingRequest);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequest = -1;
                                    pendingIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                {
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequest = -1;
                        pendingIndex = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        else
        {
            // Request codes that are not 1–3 fall through without action, but the pending pair is
            // still cleared.
            switch (requestCode)
            {
                case 1:
                    setRingtone(index, 1);
                    break;

                case 2:
                    setRingtone(index, 2);
                    break;

                case 3:
                    setRingtone(index, 4);
                    break;
            }

            pendingRequest = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Each entry's item id carries the row position and its group id selects the action, which is
     * how onContextItemSelected recovers both. The ringtone entry also needs telephony, because a
     * device without a phone has no ringtone to set.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, final int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            final AudioItem item = playlist.getItem(position);
            if (item != null)
                menu.setHeaderTitle(item.title);
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (ringtoneEnabled && hasTelephony())
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
        }
    }

    /**
     * Reads back the row position from the item id and the action from the group id. Groups 1–3
     * are two-stage: system write-settings access is checked first (asked for through
     * requestWriteSettings if missing), then setItemAs checks the storage permission. Groups 11–19
     * act on downloads and playback and return true whether or not anything was done.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item)
    {
        final int position = item.getItemId();

        // -1 would not be a row position from onCreateItemContextMenu, so such an item belongs to
        // the base class.
        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId())
        {
            case 1: // set as ringtone
            {
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                        setItemAs(1, position);
                    else
                        requestWriteSettings(1, position);
                }
            } break;

            case 2: // set as notification sound
            {
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                        setItemAs(2, position);
                    else
                        requestWriteSettings(2, position);
                }
            } break;

            case 3: // set as alarm sound
            {
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                        setItemAs(3, position);
                    else
                        requestWriteSettings(3, position);
                }
            } break;

            // Share sends the item's description as plain text through ACTION_SEND. A missing item
            // or playlist shows a toast instead, and no intent is started.
            case 4: // share
            {
                if (shareEnabled)
                {
                    Intent intent = null;

                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            String status = describeItem(audioItem);
                            // The app-name fallback replaces an empty description.
                            if (status.length() == 0)
                            {
                                status = getString(R.string.listening_to,
                                        AppNames.getName(this, appNameId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, status);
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

                    if (intent != null)
                        startActivity(intent);
                }
            } break;

            // Only records the item and shows progress dialog 3; the fetch itself starts in
            // onPrepareDialog(3), which reads pendingItem.
            case 6: { // track info
                if (playlist != null) {
                    final AudioItem selected = playlist.getItem(position);
                    if (selected != null) {
                        boolean live = selected.type.isLiveStream();
                        pendingItem = selected;
                        showDialog(3);
                    }
                }
            } break;

            // Streams a cacheable, non-live item through the cache service. A play intent for the
            // audio service (track index, player type, playlist id, manager prefix, optional title
            // and a pending load intent for the playlist) is wrapped in a PendingIntent and passed
            // to the cache download as the intent to use for auto-play. Each PendingIntent gets
            // its own code from RequestCodes.next(), so the system does not treat the load intent
            // and the play intent as the same PendingIntent.
            case 11: { // stream
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        final int requestCode = RequestCodes.next();
                        final Playlist currentPlaylist = playlist;
                        final String title = audioItem.title;
                        Intent playIntent = new Intent("com.lorvaza.sfxclashroyale.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio138986_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio138986_PlaylistManager.createLoadIntent(this,
                                "Audio138986_playlist.json");
                        playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // With the cache service bound it is called directly; otherwise the
                            // same download is requested by starting the service with a DOWNLOAD
                            // intent carrying the uri, the auto-play flag and the pending play
                            // intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent intent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", true);
                                intent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(intent);
                            }
                            analyticsEvent();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Soundboard", "Play", "Audio138986");
                            return true;
                        }
                        // Reached only when PendingIntent.getService returned null, so no download
                        // is started.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } return true;

            // Queues a background download of the item with auto-play off; live streams and
            // non-cacheable items are skipped.
            case 12: { // download
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
            } return true;

            // Cancelling needs a bound cache service; without one the request is silently dropped,
            // unlike download and delete, which can start the service.
            case 13: { // cancel download
                if (playlist != null && audioCacheService != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
            } return true;

            case 14:
            case 15: { // play
                playTrack(position);
                analyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Play", "Audio138986");
            } return true;

            // Pause and stop act only when the row is the current item of the playlist the service
            // is playing, so a menu on another row cannot pause unrelated playback. Auto-play is
            // turned off before the command is sent as a service intent.
            case 16: { // pause
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } return true;

            case 17: { // stop
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } return true;

            // Resets a track to its start. For the track playing now the service seeks to 0 and
            // the stored progress is zeroed; for other tracks only the stored progress is zeroed,
            // which needs the cache service. changed stays false when neither applies, so the list
            // is not redrawn for nothing.
            case 18: { // reset
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                    if (isCurrent) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                    }

                    boolean changed = true;

                    if (isCurrent) {
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                    }
                    else
                        changed = false;

                    if (changed) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } return true;

            // Deletes the cached file, directly through the bound cache service or by starting it
            // with a DELETE intent for the uri.
            case 19: { // delete download
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
            } return true;

            default:
                return super.onContextItemSelected(item);
        }

        // Reached after the set-as and share groups break out of the switch.
        return true;
    }

    /**
     * Managed dialogs: each is created once here and then refreshed in onPrepareDialog every time
     * it is shown. removeDialog discards the instance so the next showDialog creates it again. Id
     * 2 is the track-info dialog and id 3 the indeterminate "getting track info" progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                // OK and cancel both clear the flag, so a closed dialog is not
                                // reopened after recreation.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }).create();

            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog stops the fetch and forgets the item; if
                        // no task is running, the cancel has no further effect.
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Dialog 2 is filled from the trackInfo fields: the title has a fallback text, and every other
     * section (artist, album, year, stream, description) shows its heading, rule and text only
     * when the text is non-empty, otherwise all three are GONE. Dialog 3 starts the fetch for
     * pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Only the description section restores the scroll, since that is the text
                        // long enough to need it.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Restore the scroll position once the dialog has been laid out
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3)
        {
            // Picks the fetch by item kind. Live streams query stream metadata with
            // StreamInfoTask2 unless the URL already failed. Asset files are read with
            // AssetInfoTask through an asset file descriptor. Everything else goes to
            // StreamInfoTask with the uri. Each listener ends by swapping dialog 3 for dialog 2.
            final AudioItem item = this.pendingItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    if (isNewUrl(item.uri))
                    {
                        this.pendingItem = item;
                        StreamInfoTask2.DownloadListener metadataListener = new StreamInfoTask2.DownloadListener()
                        {
                            @Override
                            public void onTrackInfo(TrackInfo2 metadata)
                            {
                                showTrackInfo(item, metadata);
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
                        };
                        StreamInfoTask2 task = new StreamInfoTask2(metadataListener);
                        pendingTask = task;
                        task.execute(new String[] { item.uri });
                        return;
                    }
                    // A URL that failed before skips the network and shows the dialog at once with
                    // only the item's title and description.
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }

                this.pendingItem = item;
                // Copies the tag fields with null checks (a null info yields null fields, which
                // the dialog treats as empty), clears the pending state at once and posts the
                // dialog swap to the UI thread.
                TrackInfoListener tagListener = new TrackInfoListener()
                {
                    @Override
                    public void onTrackInfo(final TrackInfo info)
                    {
                        final String title = (info != null) ? info.title : null;
                        final String album = (info != null) ? info.album : null;
                        final String artist = (info != null) ? info.artist : null;
                        final String year = (info != null) ? info.year : null;
                        pendingTask = null;
                        pendingItem = null;
                        handler.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                removeDialog(3);
                                trackInfoTitle = title;
                                trackInfoAlbum = album;
                                trackInfoArtist = artist;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        });
                    }
                };
                // Asset paths are the playlist folder joined with the uri by "/": folder "sounds"
                // with uri "a.mp3" opens "sounds/a.mp3", and a null or empty folder opens the uri
                // alone.
                if (item.isAsset())
                {
                    AssetInfoTask task = new AssetInfoTask(tagListener);
                    pendingTask = task;
                    try
                    {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        return;
                    }
                    catch (IOException e)
                    {
                        // If the asset cannot be opened, the dialog is still shown, with only
                        // title and description, so the progress dialog does not stay up.
                        e.printStackTrace();
                        pendingTask = null;
                        this.pendingItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    removeDialog(3);
                                    setTrackInfo(item, TrackInfo2.empty());
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                StreamInfoTask task = new StreamInfoTask(tagListener);
                pendingTask = task;
                task.execute(new String[] { item.uri });
                return;
            }

            // No pending item means there is nothing to fetch, so the progress dialog is just
            // removed.
            if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * The share item is forced into the toolbar with its icon only when showShareAction is set,
     * and removed otherwise. The refresh item is kept only for expandable playlists; if a refresh
     * started before the menu existed, its spinner is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        if (showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                startRefreshProgress();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Checks the repeat submenu entry that matches the current repeat mode; any mode without its
     * own case is shown as off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                int id;
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                switch (repeatMode)
                {
                    default:
                        // Fall through
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }

                item = subMenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Stores the first fully visible row under "listIndex" in this activity's private preferences,
     * so refreshAdapter can scroll back to it after the list is rebuilt. With no fully visible
     * row, NO_POSITION is stored as 0. commit() writes synchronously, so the value is on disk
     * before the caller goes on.
     */
    private void saveScrollPosition()
    {
        if (layoutManager != null)
        {
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == RecyclerView.NO_POSITION)
                firstVisibleIndex = 0;

            final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisibleIndex);
                    editor.commit();
                }
            }
        }
    }

    /**
     * Reads the repeat mode that setRepeatMode saved under "REPEAT_MODE", defaulting to OFF's
     * name. A stored name that is not a RepeatMode constant makes valueOf throw
     * IllegalArgumentException. Only when no preferences object is available does it fall back to
     * the playlist, then the service, then OFF.
     */
    private Playlist.RepeatMode currentRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences preferences = getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (preferences != null)
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Gives the shuffle mode copied into new and reloaded playlists; as written, the result is
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode currentShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }


    /**
     * Applies the mode to the service and the playlist and saves it under "REPEAT_MODE", where
     * currentRepeatMode reads it, so it also applies to playlists loaded later. A single Toast is
     * reused, so repeated taps replace its text instead of queuing several toasts.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences preferences = getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            if (message != null && message.length() > 0)
            {
                if (toast == null)
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                if (toast != null)
                {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Items not marked handled go to the base class. The repeat entries count as handled only when
     * a playlist exists. Refresh saves the scroll row before expanding, so the rebuilt list
     * returns to it.
     */
    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
            } break;

            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            } break;

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
            } break;

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            } break;

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            } break;

            // These shuffle cases leave handled false, so the item is passed on to the base class.
            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            } break;

            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            } break;

            case R.id.refresh:
            {
                saveScrollPosition();
                expandPlaylist();

                analyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Refresh", "Audio138986");

                handled = true;
            } break;

            // Share text comes first from the service's now-playing text (ignoring the no_track
            // placeholder), plus the uri of a remote item; otherwise from the playlist's current
            // item; and if both are empty, from the app name.
            case R.id.share: {
                String status = "";
                if (audioService != null &&
                        audioService.isActive())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track)))
                    {
                        status = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (status.length() > 0)
                            status = status + " ";
                        status = status + audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    status = describeItem(playlist.getCurrentItem());
                }

                if (status.length() == 0)
                    status = getString(R.string.listening_to, AppNames.getName(this, appNameId));

                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, status);

                startActivity(intent);
            } handled = true;
        }

        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
                return true;
        }

        return handled;
    }

    /**
     * Stops playback when the screen is really finishing; during a configuration change
     * retainingConfig is true and the audio keeps playing. The pending fetch is cancelled so it
     * cannot show a dialog on a destroyed activity.
     */
    @Override
    protected void onDestroy()
    {
        {
            if (audioService != null && !retainingConfig)
            {
                if (audioService.isPlaying()) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
        }

        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Registers a skeleton playlist (id, modes, owning class) with the manager as its current
     * playlist, then sends EXPAND with the four parallel resource arrays for files, titles,
     * descriptions and types, asking the manager to save the result. Completion arrives as
     * PLAYLIST_EXPANDED, which stops the refresh spinner started at the end of this method. The id
     * string is the same one onCreate gives playlists built without the manager.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio138986.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio138986_PlaylistManager.class);

        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio138986/playlist_589630_617121_138986";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = currentRepeatMode();
        expander.className = getClass().getName();
        Audio138986_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio138986_track_files);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio138986_track_titles);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio138986_track_descriptions);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio138986_track_types);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio138986_playlist.json");
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshProgress();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Codes 1–3 are the permission requests from setItemAs. On a grant the stored position is set
     * as ringtone type 1, 2 or 4; an empty grant array (an interrupted request) counts as a
     * denial. The pending pair is cleared afterwards in every case, including codes passed to the
     * base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingIndex, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingIndex, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequest = -1;
        pendingIndex = -1;
    }


    /**
     * Code 50 is the return from the write-settings screen opened by requestWriteSettings.
     * resultCode is not used; the access is checked again directly, and if granted the stored
     * request continues through setItemAs to the storage permission step.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50: // WRITE_SETTINGS
                if (canWriteSettings())
                {
                    if (pendingRequest != -1 && pendingIndex != -1)
                        setItemAs(pendingRequest, pendingIndex);
                }
                else
                {
                    pendingRequest = -1;
                    pendingIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets one item as ringtone, notification or alarm sound (ringtoneType 1, 2 or 4). It needs
     * mounted external storage, a playlist, a valid item that is not a live stream, and telephony
     * for type 1. Each failed check shows a toast and stops. The item, its folder and the type go
     * to SetRingtoneService, which answers through the broadcasts SetRingtoneReceiver listens for.
     */
    private void setRingtone(int index, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem item = null;

                if (playlist.isValidIndex(index))
                {
                    item = playlist.getItem(index);
                }

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();

                        return;
                    }

                    if (!hasTelephony() && ringtoneType == 1)
                    {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Selects the track in the playlist, then takes the item from the adapter, so both must hold
     * the same list and recyclerView must already exist. With the service connected, it hands over
     * the playlist and sends a play intent with the index. With no service, nothing plays and
     * nothing is kept for later; the auto-play fields cover that case instead.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", index);
                startService(intent);
                // Dropping the cached view makes setStatusText look it up again on its next call.
                trackTitleView = null;

                // Binding with the play intent as well makes sure a connection exists for state
                // broadcasts even when onStart's bind has not completed.
                if (!serviceBound)
                {
                    serviceBinding = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * The SAVE intent carries only the file name; the playlist to write is passed through the
     * manager's static current playlist, so it must be set before the service starts.
     */
    private void savePlaylistFile()
    {
        final Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio138986.PlaylistManager.action.SAVE",
                null, this, Audio138986_PlaylistManager.class);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio138986_playlist.json");
        Audio138986_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * While audio plays, an unchanged display rotation means the pause is not part of a rotation,
     * so playback is stopped; a changed rotation keeps it going into the recreated screen. The
     * scroll row is saved, and retainingConfig is cleared so only a later
     * onRetainCustomNonConfigurationInstance can set it for onDestroy.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        if (audioService != null && audioService.isPlaying())
        {
            final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null)
            {
                final int rotation = display.getRotation();
                if (displayRotation == rotation)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
        }

        saveScrollPosition();
        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks this teardown as a configuration change; onDestroy and onUserLeaveHint read the
        // flag and then leave playback running.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * For expandable playlists, coming back to the screen refreshes the list: an EXPANDED status
     * re-runs the expansion, and a SAVED status reloads the saved file if it is at most 24 hours
     * (86400000 ms) old. Other statuses change nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();
            final PlaylistStatus status = Audio138986_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                final long maxAge = 86400000L;
                requestPlaylistLoad(maxAge);
            }
        }
    }

    /**
     * The keys written here are the ones onCreate reads back. The scroll offset is taken from the
     * live dialog only while it is showing; otherwise the field is kept as it is.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null)
                {
                    trackInfoScrollY = view.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio138986_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Soundboard";
    }

    /**
     * Order matters. Saved state is restored first so the track-info flags are known, then the
     * AutoPlayTrack extra is read, then the playlist is either built from resources at once or
     * requested from the manager. If the manager is still loading from an earlier instance, no new
     * request is made and the pending broadcast is awaited; the expandable flags are only
     * recomputed when there is no saved state to supply them.
     */
    @Override
    public void onCreate(final Bundle savedState)
    {
        super.onCreate(savedState);

        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio138986_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

// use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only the first creation picks the default app name; later code relies on appNameId being
        // a valid index.
        if (appNameId == -1)
            appNameId = AppNames.getDefaultIndex(this);

        boolean restoringTrackInfo = false;

        if (savedState != null)
        {
            restoringTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) restoringTrackInfo = true;

            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);

            statusText = savedState.getString("StatusText");
            if (statusText != null)
            {
                setStatusText(statusText);
            }

            progressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        if (intent != null)
        {
            // -1 means no track was requested; any other value is played once both the playlist
            // and the service are ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            final boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        if (!Audio138986_PlaylistManager.isLoading(this))
        {
            // Create playlist
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio138986_track_types, R.array.Audio138986_track_files);
            // Expandable playlists are loaded through the manager. The 24-hour age limit is
            // replaced by 0 when the track-info dialog is showing or being restored.
            if (playlistExpandable)
            {
                needRefreshAction = true;
                requestPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else
            {
                // A playlist that needs no expansion is built here from the four parallel resource
                // arrays and shown at once, with no manager round trip.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio138986/playlist_589630_617121_138986";
                final Playlist.PlaylistExpander tracks = expander.withResources(this,
                        R.array.Audio138986_track_files,
                        R.array.Audio138986_track_titles,
                        R.array.Audio138986_track_descriptions,
                        R.array.Audio138986_track_types);
                tracks.source = Playlist.PlaylistSource.MANUAL;
                tracks.shuffleMode = currentShuffleMode();
                tracks.repeatMode = currentRepeatMode();
                tracks.className = getClass().getName();
                playlist = tracks.build();
                refreshAdapter();
            }
        }
        else
        {
            if (savedState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio138986_track_types, R.array.Audio138986_track_files);
            }

            // A rotation during an expansion restores the spinner so the user still sees the
            // refresh in progress.
            if (Audio138986_PlaylistManager.isExpanding(Audio138986.this))
            {
                startRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation recorded here is what onPause compares against to detect a rotation.
        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
    }

    private String statusText;

    /**
     * Keeps the text so onSaveInstanceState can store it under "StatusText". The view is looked up
     * lazily because playTrack and onStop clear the cached reference.
     */
    private void setStatusText(final String statusText)
    {
        this.statusText = statusText;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(statusText);
    }

    private void setCurrentTimeText(final String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Always yields "soundboard_event".
     */
    private static String analyticsEvent()
    {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Handles the playlist manager's broadcasts. LOADED and EXPANDED both adopt the manager's
     * current playlist, apply the saved repeat and shuffle modes, sync it to the service and
     * rebuild the adapter; LOADED then saves it, while EXPANDED stops the spinner. NOT_LOADED
     * starts an expansion instead, and ERROR stops the spinner only for an expansion error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.lorvaza.sfxclashroyale.Audio138986.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced, so it compares the service with
                // the old playlist: true when the service has none or the same one.
                boolean sameAsService = false;
                if (audioService != null)
                {
                    if (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(playlist))
                        sameAsService = true;
                }
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loadedPlaylist = Audio138986_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    savePlaylistFile();

                    // When the service was on this screen's playlist, it is pointed at the new
                    // instance even if syncServicePlaylist left it alone.
                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            }
            else if ("com.lorvaza.sfxclashroyale.Audio138986.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
            {
                expandPlaylist();
            }
            else if ("com.lorvaza.sfxclashroyale.Audio138986.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
            {
                boolean sameAsService = false;
                if (audioService != null)
                {
                    if (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(playlist))
                        sameAsService = true;
                }
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loadedPlaylist = Audio138986_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }

                stopRefreshProgress();
            }
            else if ("com.lorvaza.sfxclashroyale.Audio138986.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action))
            {
            }
            else if ("com.lorvaza.sfxclashroyale.Audio138986.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status is sent as an enum name; a name that is not a PlaylistStatus constant
                // makes valueOf throw IllegalArgumentException.
                final String statusName = intent.getStringExtra(
                        "com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Creates the adapter the first time and only swaps its playlist after that, then scrolls back
     * to the row saved by saveScrollPosition. Auto-play runs only when the service is stopped, or
     * paused on a different playlist, so it never interrupts this playlist's own playback. With no
     * service yet, the auto-play flags stay set for onServiceConnected.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {

            RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio138986);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null)
        {
            final int firstVisibleIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(firstVisibleIndex);
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                // The requested track is cleared even when playback was not started, so it cannot
                // fire later unexpectedly.
                autoPlayTrack = -1;
            }
            else if (autoPlayFirst)
            {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
                {
                    playTrack(0);
                }
            }
            else
            {
                return;
            }

            autoPlayFirst = false;
        }
    }

    /**
     * Receives the audio service's state broadcasts and drops them unless the service is playing
     * this screen's playlist. STATE_CHANGED redraws the rows, POSITION_CHANGED moves the seek bar
     * and time text, and ERROR shows the message as status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if (!isPlayingThisPlaylist())
                return;

            if ("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED".equals(action))
            {
                final String stateName = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.STATE");
                final int type = intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 0);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED".equals((action)))
            {
                // The seek bar is null after onStop, so it is looked up again here.
                if (seekBar == null)
                    seekBar = (SeekBar)findViewById(R.id.seekbar);
                if (seekBar != null)
                {
                    final int position = intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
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
                final String errorMessage = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * -1 means no auto-play track is pending.
     */
    private int autoPlayTrack = -1;

    /**
     * Mirrors onStart. The playlist is saved only when the manager is neither saving nor
     * expanding, so two writes do not overlap; the prefetch is cancelled, the service is unbound
     * and every receiver is unregistered. View references are dropped so receivers and updaters
     * look them up again after a restart.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            if (!Audio138986_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylistFile();
            }
        }

        if (prefetchTask != null)
        {
            prefetchTask.cancel(true);
            prefetchTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null)
        {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcast.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcast.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    /**
     * Binds the soundboard service with a START intent unless a binding exists or is under way,
     * and registers the three local receivers. Each registration is guarded by a null check, so
     * repeated onStart calls do not register twice.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent startIntent = new Intent("com.lorvaza.sfxclashroyale.soundboard.action.START", null, this,
                    SoundboardService.class);
            startIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
            IntentFilter audioStatusFilter = new IntentFilter("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED");
            audioStatusFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioStatusFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED");
            audioStatusFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED");
            audioStatusFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.ERROR");
            audioStatusFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcast.registerReceiver(audioReceiver, audioStatusFilter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter setRingtoneFilter = new IntentFilter(
                    "com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcast.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
        }

        if (playlistManagerReceiver == null)
        {
            final IntentFilter receiver = new IntentFilter(
                    "com.lorvaza.sfxclashroyale.Audio138986.PlaylistManager.broadcast.PLAYLIST_LOADED");
            receiver.addAction("com.lorvaza.sfxclashroyale.Audio138986.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            receiver.addAction("com.lorvaza.sfxclashroyale.Audio138986.PlaylistManager.broadcast.PLAYLIST_SAVED");
            receiver.addAction("com.lorvaza.sfxclashroyale.Audio138986.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            receiver.addAction("com.lorvaza.sfxclashroyale.Audio138986.PlaylistManager.broadcast.ERROR");
            receiver.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcast.registerReceiver(playlistManagerReceiver, receiver);
        }
    }

    /**
     * Leaving through the home button or a similar action stops playback, unless the screen is
     * only being recreated.
     */
    @Override
    protected void onUserLeaveHint()
    {
        if (audioService != null && !retainingConfig)
        {
            if (audioService.isPlaying()) {
                Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(i);
            }
        }
    }

    /**
     * Play starts the playlist's current index (or 0 without a playlist). Prev and next command
     * the service when it plays this playlist, otherwise they move the local selection and redraw.
     * The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for
     * each change.
     */
    @Override
    public void onClick(final View view)
    {
        if (view == null)
            return;

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                final int currentTrackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", currentTrackIndex);
                intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
                startService(intent);

                analyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Play", "Audio138986");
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
        }
        else if (id == R.id.prev)
        {
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            Playlist.ShuffleMode mode = currentShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                mode = Playlist.ShuffleMode.SHUFFLE;
                getString(R.string.audio_shuffle_is_on);
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                getString(R.string.audio_shuffle_is_off);
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            String message = null;
            Playlist.RepeatMode mode = currentRepeatMode();
            switch (mode)
            {
                case OFF:
                    message = getString(R.string.repeating_current_song);
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, message);
                    break;

                case ONE_TRACK:
                    message = getString(R.string.repeating_all_songs);
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, message);
                    break;

                case ALL_TRACKS:
                    message = getString(R.string.repeat_is_off);
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, message);
                    break;
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private int toolbarColor;

    /**
     * -1 means no swatch was found, and the previous toolbar color is then kept.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int id)
    {
        if (swatchColor != -1)
            toolbarColor = swatchColor;
    }

    private TextView trackTitleView, currentTimeView;
    private SeekBar seekBar;

    /**
     * Copies the service's playback position to the seek bar and time text, and re-posts itself
     * every 1000 ms while audio is playing, so it stops once playback stops. A position of -1
     * shows "0:00". A null service or seek bar ends the cycle, which happens after onStop clears
     * seekBar.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public final void run()
        {
            if (audioService == null)
            {
                return;
            }

            if (seekBar == null)
            {
                return;
            }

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
            {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Each tick flips the current-time text between visible and invisible, so successive ticks
     * make it blink.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (blinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * The parent activity classes come from the activity_000_classes resource array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // The banner is loaded again once the delayed ad load is signalled, into the same layout
        // onCreate used.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts; both are
     * received with no further action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    // Checks the cache state of every track against the files on storage and the player state
    final class PrefetchTask extends AsyncTask
    {
        /**
         * Every playlist, service and cache access in the task goes through this reference, so it
         * must be assigned before execute().
         */
        Audio138986 activity;

        /**
         * Brings cache entries into line with the files on storage and with the player. A saved
         * entry whose file is gone, or when storageReady (from NetworkState.isWifi) is false, is
         * unmarked. A finished download is marked saved if its file exists, else reset to NONE. A
         * queued entry is re-queued when connected. A PLAYING or STREAMING entry that is not the
         * current item becomes STOPPED. The current item takes STREAMING, PLAYING or PAUSED from
         * the service. Cancelling stops the loop early, and the result tells onPostExecute whether
         * anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null)
            {
                boolean storageReady = NetworkState.isWifi();
                boolean canDownload = NetworkState.isConnected();
                if (activity.audioService != null)
                {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For another playlist the comparison item is AudioItem.empty(), so no track
                    // in this list counts as current.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null)
                        {
                            String uri = trackItem.uri;
                            boolean isCurrentItem = trackItem.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.saved)
                                {
                                    if (!(storageReady && activity.isCachedFileAvailable(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setItemSaved(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemSaved(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (canDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (trackItem.isCacheable() && !trackItem.type.isLiveStream())
                                    {
                                        activity.audioCacheService.queueDownload(trackItem.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem))
                                {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (isCurrentPlaylist && isCurrentItem)
                            {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                    {
                                        // A current item that is neither playing nor paused keeps
                                        // its cache state, and changed is not set for it.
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
                else
                {
                    // Without the audio service only the saved and downloaded reconciliation runs;
                    // playback states are not touched.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null)
                        {
                            String uri = trackItem.uri;
                            if (activity.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.saved)
                                {
                                    if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemSaved(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemSaved(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }
            // Boxed because the untyped AsyncTask passes results as Object; onPostExecute casts it
            // back.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // The list is redrawn only when the task was not cancelled and at least one entry
            // changed.
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
