/*
 * Checks the playlist model with no player involved. Each test builds its own three-item sample
 * through the expander, so index and mode changes never carry over between tests. The tests cover
 * how next and previous move the current index under each repeat and shuffle mode, a save and load
 * round trip through the loader's file in app storage, and one item written to a Parcel and read
 * back.
 */
package com.lorvaza.sfxclashroyale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

/** The playlist's rules: advancing under each mode, its JSON file and its items as Parcelables. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * The Robolectric application; only the save and load test uses it, because the loader writes
     * and reads its file through a context.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds items from four parallel arrays with one entry per track each: source, title,
     * description and type name. Index 0 is the bundled asset, 1 a remote file with an empty
     * description and 2 a live stream; the tests below depend on these positions.
     */
    private Playlist sample() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio1/playlist_1", "Sounds");
        return expander.addTracks(
                new String[]{"horn.mp3", "http://127.0.0.1:8080/sounds/drum.mp3", "http://127.0.0.1:8000/live"},
                new String[]{"Horn", "Drum", "Radio"},
                new String[]{"A horn", "", "A live stream"},
                new String[]{"asset", "remote", "live"}).build();
    }

    @Test
    public void buildsItemsOfEachTrackTypeFromTheArrays() {
        Playlist playlist = sample();
        assertEquals("Audio1/playlist_1", playlist.folder);
        // Each type name gives a different kind of item: "asset" is an asset, "remote" is
        // cacheable but not live, and "live" is a live stream.
        assertTrue(playlist.getItem(0).isAsset());
        assertTrue(playlist.getItem(1).isCacheable() && !playlist.getItem(1).type.isLiveStream());
        assertTrue(playlist.getItem(2).type.isLiveStream());
    }

    @Test
    public void nextAtTheEndFollowsTheRepeatMode() {
        Playlist playlist = sample();
        // From the last item (index 2) with no repeat, a manual next returns null and leaves the
        // index at 2 instead of wrapping.
        playlist.setCurrentIndex(2);
        assertNull(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
        // Under ONE_TRACK a completed track returns the same item 2 again, but a manual next still
        // moves on and wraps from 2 to item 0, so the advance reason decides the result.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertSame(playlist.getItem(2), playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertSame(playlist.getItem(0), playlist.next(Playlist.AdvanceReason.MANUAL));
        playlist.setCurrentIndex(2);
        // ALL_TRACKS wraps a completed last track to item 0.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertSame(playlist.getItem(0), playlist.next(Playlist.AdvanceReason.COMPLETED));
    }

    @Test
    public void shufflePlaysEachItemOnceBeforeTheEnd() {
        Playlist playlist = sample();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Set<Integer> played = new HashSet<Integer>();
        // Three manual nexts from a fresh playlist must land on three distinct indexes, and the
        // set would shrink on any repeat. A fourth next returns null because every item has played
        // once and repeat is off.
        for (int i = 0; i < 3; i++) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            played.add(playlist.getCurrentIndex());
        }
        assertEquals(3, played.size());
        assertNull(playlist.next(Playlist.AdvanceReason.MANUAL));
    }

    @Test
    public void shuffleWithRepeatAllDoesNotReplayTheLastTrackOnTheWrap() {
        Playlist playlist = sample();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // One full shuffled pass ends on some index; the wrap on completion starts a new order
        // whose first pick must differ from it, so the same track never plays twice in a row.
        for (int i = 0; i < 3; i++) playlist.next(Playlist.AdvanceReason.MANUAL);
        int last = playlist.getCurrentIndex();
        playlist.next(Playlist.AdvanceReason.COMPLETED);
        assertTrue(playlist.getCurrentIndex() != last);
    }

    @Test
    public void previousAtTheStartStaysOrWraps() {
        Playlist playlist = sample();
        playlist.setCurrentIndex(0);
        // At index 0 with no repeat, previous returns the first item again rather than null; with
        // ALL_TRACKS it wraps to the last item, index 2.
        assertSame(playlist.getItem(0), playlist.previous());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertSame(playlist.getItem(2), playlist.previous());
    }

    @Test
    public void savedFileLoadsBackTheSamePlaylist() throws Exception {
        Playlist playlist = sample();
        // The index, the repeat mode and an artist field are changed before saving, so the asserts
        // show each one is written and restored rather than rebuilt from defaults.
        playlist.setCurrentIndex(1);
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.getItem(0).artist = "Band";
        new Playlist.PlaylistLoader(playlist).save(context, "test.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "test.json");
        // The loader keeps a timestamp from the file; the one-minute window allows a slow run
        // while still proving the time is current and not zero.
        assertTrue(System.currentTimeMillis() - loader.timestamp < 60000L);
        Playlist loaded = loader.getPlaylist(context);
        // matches compares the two playlists as a whole; the asserts that follow check single
        // fields, such as the name passed to the expander and the live item's description.
        assertTrue(playlist.matches(loaded));
        assertEquals("Sounds", loaded.name);
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
        assertEquals("Band", loaded.getItem(0).artist);
        assertEquals("A live stream", loaded.getItem(2).description);
    }

    @Test
    public void itemSurvivesAParcel() {
        AudioItem item = sample().getItem(2);
        // Parcel.obtain returns a pooled parcel. The position must go back to 0 after writing, or
        // the read starts past the data. AudioItem's class loader lets readParcelable find its
        // creator.
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        // The copy is a new object, so isSameAs compares content. isAsset is false because item 2
        // is the live stream.
        assertTrue(copy.isSameAs(item));
        assertEquals("Radio", copy.title);
        assertFalse(copy.isAsset());
    }
}
