/*
 * Drives SoundboardService the way the screens do: it binds once to reach the AudioService behind
 * it, then sends play, pause, next and stop intents and runs the main looper so the shadow media
 * player can prepare and finish. Each answer is read back from the local broadcasts the test
 * collects, together with the service's own state queries and the notification count. Two tests
 * send a request that names a playlist id before that playlist exists. The service holds the
 * request and plays it once the playlist arrives, either through AudioService.onPlaylistLoaded or
 * through a playlist manager's expansion.
 */
package com.lorvaza.sfxclashroyale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * SoundboardService bound and driven by the intents the screens send, playing the test asset
 * test/ringtone.mp3 (registered with ShadowMediaPlayer as a 1 s sound); its answers are read from
 * the local broadcasts the screens listen to.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Holds every broadcast with one of the three actions, in arrival order. Tests index into it
     * from the end, so the order of sending is part of what they check.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private Context context;
    private ServiceController<SoundboardService> controller;
    /**
     * The service object behind the binder, so tests can call setPlaylist, setRepeatMode and the
     * state queries directly instead of going through intents.
     */
    private AudioService service;

    @Before
    public void bind() {
        context = RuntimeEnvironment.getApplication();
        // Every data source gets a 1000 ms duration and a zero preparation delay, so idling 10 ms
        // is enough to go from prepare to playing.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED");
        filter.addAction("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED");
        filter.addAction("com.lorvaza.sfxclashroyale.broadcast.ERROR");
        // With the default category in the filter, broadcasts that carry it still match;
        // broadcasts with no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // The controller only creates the service here; start commands come later, one per send.
        controller = Robolectric.buildService(SoundboardService.class).create();
        // onBind returns a ServiceBinder whose serviceRef yields the AudioService. The cast chain
        // throws ClassCastException if the binder or service type changes.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(new Intent(
                "com.lorvaza.sfxclashroyale.soundboard.action.START"))).serviceRef.get();
    }

    @After
    public void unbind() {
        controller.destroy();
    }

    /**
     * Builds a playlist with each file name doubling as its title, and with empty description and
     * type arrays.
     */
    private static Playlist playlist(String... files) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("test", "Test");
        return expander.addTracks(files, files, new String[0], new String[0]).build();
    }

    /** Sends an action as the screens do, and runs the main looper (preparing, playing) for ms. */
    private void send(String action, int trackIndex, long ms) {
        // An explicit intent naming the service's own class, so it reaches this service whatever
        // the action string is.
        Intent intent = new Intent(action, null, context, service.getClass());
        intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", trackIndex);
        // Player type 1 is sent with every request, and the first test expects it echoed on the
        // last broadcast.
        intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
        // The command runs at once with flags 0 and start id 1. The looper is then idled so the
        // callbacks posted by the shadow player run.
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Walks forward through all broadcasts and keeps the STATE extra of the latest STATE_CHANGED
     * one. It returns null if no state arrived.
     */
    private String lastState() {
        String state = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("STATE_CHANGED")) {
                state = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.STATE");
            }
        }
        return state;
    }

    private int notifications() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().size();
    }

    @Test
    public void playsTheTrackTheScreenChose() {
        // Index 0 names an asset that isn't there. Playing index 1 only succeeds if the service
        // prepares the chosen track and never touches the first.
        Playlist playlist = playlist("missing.mp3", "ringtone.mp3");
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 1, 10);
        // The track change must be announced before any state broadcast.
        assertEquals("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED", broadcasts.get(0).getAction());
        assertEquals("Playing", lastState());
        Intent last = broadcasts.get(broadcasts.size() - 1);
        assertEquals(1, last.getIntExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 0));
        assertTrue(service.isPlaying());
        assertEquals(playlist.getItem(1), service.getCurrentItem());
        // One notification is posted while playing; the stop test expects it gone.
        assertEquals(1, notifications());
    }

    @Test
    public void nextAtTheLastTrackFollowsTheRepeatMode() {
        // Each pass starts the last of two tracks and then asks for next. OFF stops there, and the
        // other modes wrap to index 0. The index is read from the local object, so the service
        // must move the index of the very playlist it was given.
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            Playlist playlist = playlist("ringtone.mp3", "ringtone.mp3");
            service.setPlaylist(playlist);
            service.setRepeatMode(mode);
            send(service.getPlayAction(), 1, 10);
            send(service.getNextAction(), 0, 10);
            if (mode == Playlist.RepeatMode.OFF) {
                assertEquals(mode.name(), "Stopped", lastState());
            } else {
                assertEquals(mode.name(), "Playing", lastState());
                assertEquals(mode.name(), 0, playlist.getCurrentIndex());
            }
        }
        // At a track's end, ONE_TRACK plays it again and ALL_TRACKS moves on.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // With a 1000 ms sound, 1500 ms covers the track's end at 1000 ms. Under ONE_TRACK that
        // end restarts index 0 instead of advancing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // The replay that began near 1000 ms ends near 2000 ms, inside this further 1000 ms
        // window, and ALL_TRACKS then advances to index 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(1, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void pausesResumesAndStops() {
        service.setPlaylist(playlist("ringtone.mp3"));
        send(service.getPlayAction(), 0, 10);
        send(service.getPauseAction(), 0, 10);
        assertEquals("Paused", lastState());
        // Broadcast count after the pause. Resuming must add exactly one broadcast, the Playing
        // state, with no new TRACK_CHANGED because the same track resumes.
        int tracks = broadcasts.size();
        send(service.getPlayAction(), 0, 10);
        assertEquals("Playing", lastState());
        assertEquals(tracks + 1, broadcasts.size());
        send(service.getStopAction(), 0, 10);
        assertEquals("Stopped", lastState());
        assertTrue(service.isStopped());
        // Stopping must also remove the notification that playing posted.
        assertEquals(0, notifications());
    }

    @Test
    public void reportsAnAssetThatIsNotThere() {
        service.setPlaylist(playlist("missing.mp3"));
        send(service.getPlayAction(), 0, 10);
        // One more broadcast is expected after the error, so the error is read second from the
        // end.
        Intent error = broadcasts.get(broadcasts.size() - 2);
        assertEquals("com.lorvaza.sfxclashroyale.broadcast.ERROR", error.getAction());
        assertEquals("Unable to play missing.mp3",
                error.getStringExtra("com.lorvaza.sfxclashroyale.extra.ERROR_MESSAGE"));
        assertTrue(service.isStopped());
    }

    @Test
    public void playsARequestNamingItsPlaylistOnceItsManagerLoadsIt() {
        // This request carries no player type, only the playlist id "test", which is the id the
        // playlist helper gives every playlist it builds.
        Intent intent = new Intent(service.getPlayAction(), null, context, service.getClass());
        intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", 0);
        intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_ID", "test");
        controller.withIntent(intent).startCommand(0, 1);
        // No playlist with that id is loaded yet, so the request is held and nothing plays.
        assertTrue(service.isStopped());
        // Handing over a playlist with the matching id releases the held request once the looper
        // runs.
        AudioService.onPlaylistLoaded(playlist("ringtone.mp3"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        assertEquals("test", service.getPlaylist().id);
        assertTrue(service.isPlaying());
    }

    @Test
    public void playsARequestNamingItsPlaylistFromThePlaylistItsManagerExpands() {
        // The service matches the held request by this id, so it must equal the id of the playlist
        // the manager expands.
        String id = "Audio130308/playlist_589630_617121_130308";
        String extra = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.";
        Intent intent = new Intent(service.getPlayAction(), null, context, service.getClass());
        intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", 2);
        intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_ID", id);
        controller.withIntent(intent).startCommand(0, 1);
        // As the screen does: the manager fills an empty playlist with that id from the arrays.
        Audio130308_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(id, "Sounds").build());
        // onHandleIntent is called directly, so the expansion runs on the test thread and its
        // broadcast is waiting when the looper is idled.
        Robolectric.buildService(Audio130308_PlaylistManager.class).create().get().onHandleIntent(
                new Intent("com.lorvaza.sfxclashroyale.Audio130308.PlaylistManager.action.EXPAND")
                        .putExtra(extra + "FILES_RES_ID", R.array.Audio130308_track_files)
                        .putExtra(extra + "TITLES_RES_ID", R.array.Audio130308_track_titles)
                        .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Audio130308_track_descriptions)
                        .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Audio130308_track_types));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        // The service adopts the manager's own playlist object, not an equal one, and index 2 of
        // the arrays becomes the now playing text.
        assertSame(Audio130308_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());
        assertEquals("High tone", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }
}
