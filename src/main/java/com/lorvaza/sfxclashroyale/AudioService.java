/*
 * Keeps at most one MediaPlayer: every track start releases the old player and builds a new one,
 * prepared asynchronously, whose listeners move the state from Preparing to Playing, on to the
 * next track, or to Stopped on error. Every state change is broadcast with playerType and shows or
 * cancels the notification. A static set of live instances lets playlist managers hand in
 * playlists through static calls, which are posted to the main thread and matched against each
 * instance's waiting play request. Bound screens read state, position and duration and may seek.
 */
package com.lorvaza.sfxclashroyale;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * Plays a screen's playlist with MediaPlayer: asset tracks from the app's assets at
 * playlist.folder + "/" + item.uri, remote files from their URL. Screens bind it (ServiceBinder)
 * and send it the play, pause, stop, previous and next actions; it answers with local broadcasts
 * and shows a notification while a track is loaded. At a track's end it moves on by the
 * playlist's repeat and shuffle modes.
 */
public class AudioService extends Service {

    /**
     * Only Playing and Paused promise a prepared player; pause, seekTo and the position and
     * duration reads check for them before touching it.
     */
    public enum State { Stopped, Preparing, Playing, Paused }

    public static final String ACTION_PLAY = "com.lorvaza.sfxclashroyale.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.lorvaza.sfxclashroyale.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.lorvaza.sfxclashroyale.audio.action.STOP";
    public static final String ACTION_PREVIOUS = "com.lorvaza.sfxclashroyale.audio.action.PREVIOUS";
    public static final String ACTION_NEXT = "com.lorvaza.sfxclashroyale.audio.action.NEXT";

    public static final String BROADCAST_STATE_CHANGED = "com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            "com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_ERROR = "com.lorvaza.sfxclashroyale.broadcast.ERROR";

    public static final String EXTRA_TRACK_INDEX = "com.lorvaza.sfxclashroyale.extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = "com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = "com.lorvaza.sfxclashroyale.extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.lorvaza.sfxclashroyale.extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = "com.lorvaza.sfxclashroyale.extra.STATE";
    public static final String EXTRA_SEEK_POSITION = "com.lorvaza.sfxclashroyale.extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.lorvaza.sfxclashroyale.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = "com.lorvaza.sfxclashroyale.extra.ERROR_MESSAGE";

    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /** The running services, which the playlist managers' static calls reach. */
    private static final Set<AudioService> services = new HashSet<AudioService>();
    /**
     * Tied to the main looper so deliver reads services and starts playback on the main thread,
     * where the lifecycle callbacks that change the set also run.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** The player type of the screen that plays (the PLAYER_TYPE extra); sent back with STATE_CHANGED. */
    public int playerType;

    private Playlist playlist;
    /**
     * Set by play and kept after stop, so resume checks and isStreaming still see the last loaded
     * track.
     */
    private AudioItem currentItem;
    /**
     * Non-null from play until releasePlayer; stop and fail release it.
     */
    private MediaPlayer player;
    private State state = State.Stopped;
    /**
     * The track's title, or its uri when the title is empty; stop clears it, fail keeps it so the
     * error message can name the track.
     */
    private String nowPlayingText = "";
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;

    /**
     * A play request that named a playlist this service does not hold waits here until the
     * playlist's manager hands that playlist over. A screen that hands over its own playlist turns
     * this off with setAutoPlay(false).
     */
    private boolean autoPlay;
    /**
     * Both hold the waiting request; only autoPlay decides whether deliver still serves it.
     */
    private String pendingPlaylistId;
    private int pendingIndex = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist from Android 8 on; IMPORTANCE_LOW keeps the ongoing notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
        }
        // Added so deliver can reach this instance; onDestroy takes it out again.
        services.add(this);
    }

    @Override
    public void onDestroy() {
        services.remove(this);
        // Releases the player and removes the notification, since setState(Stopped) is not called
        // here.
        releasePlayer();
        notificationManager.cancel(NOTIFICATION_ID);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or unknown action matches no branch and changes nothing.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // Keeps the previous playerType when the extra is absent.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            // -1 when absent; play ignores an invalid index, so such a PLAY does nothing unless it
            // resumes a paused track.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // Only an id different from the held playlist's waits; a null id always plays from the
            // held playlist.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // A request from outside the screen (a finished download) names its playlist: its
                // manager is asked to load it, and onPlaylistLoaded plays the track.
                autoPlay = true;
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                // Without a load intent the request still waits and is served when a manager next
                // delivers a playlist with that id.
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // A cancelled load intent clears autoPlay, so no later delivery plays the
                        // waiting track.
                        autoPlay = false;
                    }
                }
            } else if (state == State.Paused && playlist.isCurrentIndex(index)
                    && AudioItem.areSame(currentItem, playlist.getItem(index))) {
                // The play button resumes the paused track instead of starting it again.
                player.start();
                // A resume skips prepare and keeps the position the track was paused at.
                setState(State.Playing);
            } else {
                // Anything else starts the index from the beginning, including the paused track's
                // index once the playlist holds a different item there.
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            // When previous gives null playback is left as it is, whereas next at the end stops.
            if (playlist != null && playlist.previous() != null) play(playlist.getCurrentIndex());
        } else if (getNextAction().equals(action)) {
            // Goes through advance, so a press on Next past the last track stops playback.
            advance(Playlist.AdvanceReason.MANUAL);
        }
        // Not sticky: a killed service is not restarted just to replay these commands.
        return START_NOT_STICKY;
    }

    /** Called by a playlist manager (on its worker thread) when it has read a playlist file. */
    public static void onPlaylistLoaded(Playlist playlist) {
        deliver(playlist);
    }

    /** Called by a playlist manager (on its worker thread) when it has expanded a playlist. */
    public static void onPlaylistExpanded(Playlist playlist) {
        deliver(playlist);
    }

    /**
     * Managers call in on worker threads, so matching and playback are posted to the main thread.
     */
    private static void deliver(final Playlist loaded) {
        if (loaded == null) return;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (AudioService service : services) {
                    // A delivery serves a service only when autoPlay is on, the id matches and the
                    // waiting index is valid in the loaded playlist; otherwise the request keeps
                    // waiting.
                    if (service.autoPlay && loaded.id != null && loaded.id.equals(service.pendingPlaylistId)
                            && loaded.isValidIndex(service.pendingIndex)) {
                        // Cleared first so a second delivery of the same playlist does not restart
                        // the track.
                        service.autoPlay = false;
                        service.setPlaylist(loaded);
                        service.play(service.pendingIndex);
                    }
                }
            }
        });
    }

    /* Playback */

    private void play(int index) {
        // With no playlist or an invalid index nothing changes, and any current track keeps
        // playing.
        if (playlist == null || !playlist.isValidIndex(index)) return;
        releasePlayer();
        // Stored before the broadcasts so TRACK_CHANGED receivers read the new current index.
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        // An item with an empty title and uri "hit.ogg" shows "hit.ogg".
        nowPlayingText = currentItem.title != null && currentItem.title.length() > 0
                ? currentItem.title : currentItem.uri;
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));

        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
                setState(State.Playing);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Runs at a track's natural end, so the playlist's repeat and shuffle rules pick
                // what follows.
                advance(Playlist.AdvanceReason.COMPLETED);
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                fail();
                // Returning true marks the error handled, so MediaPlayer does not also call
                // onCompletion and advance.
                return true;
            }
        });
        try {
            if (currentItem.isAsset()) {
                // Folder "packs/a" with uri "hit.ogg" gives "packs/a/hit.ogg"; an empty or null
                // folder uses the uri as it stands.
                String path = playlist.folder != null && playlist.folder.length() > 0
                        ? playlist.folder + "/" + currentItem.uri : currentItem.uri;
                // openFd needs the asset stored uncompressed; otherwise it throws an IOException,
                // which ends in fail.
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // The descriptor may be closed once setDataSource returns, since the player
                    // holds its own.
                    afd.close();
                }
            } else {
                player.setDataSource(currentItem.uri);
            }
            // Preparing is broadcast before prepareAsync, so it always precedes the Playing that
            // onPrepared sends.
            setState(State.Preparing);
            player.prepareAsync();
        } catch (IOException e) {
            fail();
        }
    }

    /** Moves on by the playlist's rules; past the end with repeat off, playback stops. */
    private void advance(Playlist.AdvanceReason reason) {
        if (playlist == null) return;
        // next returns null when nothing follows, as past the end with repeat off.
        if (playlist.next(reason) != null) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    private void pause() {
        // Ignored while Preparing, Paused or Stopped.
        if (state != State.Playing) return;
        player.pause();
        setState(State.Paused);
    }

    private void stop() {
        releasePlayer();
        nowPlayingText = "";
        // The cleared text is broadcast before Stopped, so screens empty it along with the state
        // change.
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
        setState(State.Stopped);
    }

    private void fail() {
        releasePlayer();
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE,
                getString(R.string.audio_error_unable_to_play, nowPlayingText)));
        setState(State.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State newState) {
        state = newState;
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, state.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
        if (state == State.Stopped) {
            // Stopped removes the notification; every other state redraws it with the current
            // title and icon.
            notificationManager.cancel(NOTIFICATION_ID);
        } else {
            showNotification();
        }
    }

    /** The notification names the track and opens the screen that owns the playlist. */
    private void showNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(state == State.Paused ? android.R.drawable.ic_media_pause
                        : android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setOngoing(state != State.Paused)
                .setOnlyAlertOnce(true)
                .setShowWhen(false);
        if (playlist != null && playlist.className != null) {
            // Opens the screen whose class name the playlist carries; fromNotification tells it
            // how it was opened.
            Intent intent = new Intent().setClassName(this, playlist.className).putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /* What the screens call */

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Only swaps the reference; a loaded track keeps playing until the next play call.
        this.playlist = playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void seekTo(int position) {
        // Seeks only a prepared player; in other states the call does nothing and no broadcast is
        // sent.
        if (state == State.Playing || state == State.Paused) {
            player.seekTo(position);
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    /** The position in the loaded track in ms, or -1 when none is ready. */
    public int getCurrentPosition() {
        return state == State.Playing || state == State.Paused ? player.getCurrentPosition() : -1;
    }

    /** The length of the loaded track in ms, or -1 when none is ready. */
    public int getDuration() {
        return state == State.Playing || state == State.Paused ? player.getDuration() : -1;
    }

    /** The position a playlist handed over in place of this one carries (Playlist.playbackPosition). */
    public int getPlaybackPosition() {
        // Turns the -1 of no ready track into 0.
        return Math.max(getCurrentPosition(), 0);
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /** True while a track is loaded: preparing, playing or paused. */
    public boolean isActive() {
        return state != State.Stopped;
    }

    /** True when the loaded track is a remote file or live stream. */
    public boolean isStreaming() {
        // currentItem outlives stop, so this still reports the last loaded track until another
        // plays.
        return currentItem != null && currentItem.isRemote();
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Falls back to OFF and SEQUENTIAL while no playlist is held.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) playlist.repeatMode = mode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        // onStartCommand compares incoming actions with these methods' results.
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
