/*
 * Holds a screen's items and playback position and decides what plays next: next and previous move
 * currentIndex along the list, or along shuffleOrder, which shuffle rebuilds with the current item
 * first. PlaylistExpander collects items and attributes, and build copies them into a new
 * Playlist. PlaylistLoader writes every field of a Playlist as JSON, reads it back through an
 * expander, then restores currentIndex and playbackPosition. Both helpers keep a volatile state
 * that another thread may set to CANCELLED, and each checks it between steps.
 */
package com.lorvaza.sfxclashroyale;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of sounds with its current index and its repeat and shuffle modes. It is built
 * from the screen's four resource arrays by a PlaylistExpander, and kept in a JSON file by a
 * PlaylistLoader. Asset items are found at folder + "/" + uri (the folder defaults to the id).
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Why the playlist moves on: MANUAL for next, COMPLETED when a track played to its end. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /** Where the playlist came from. */
    public enum PlaylistSource { MANUAL, AUTOMATIC }

    public String id;
    public String name;
    public String folder;
    /** The class name of the screen that shows this playlist. */
    public String className;
    public String title;
    public String subtitle;
    public String description;
    public String author;
    public String category;
    public String genre;
    public String language;
    public String version;
    public String artwork;
    public PlaylistSource source = PlaylistSource.MANUAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** Where playback of the current item stands, in milliseconds. */
    public int playbackPosition;

    /**
     * Package-private so the loader can read it directly; currentIndex and shuffleOrder hold
     * positions in this list.
     */
    final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * -1 means nothing is current. setCurrentIndex stores any value as given, and getCurrentItem
     * gives null for a value out of range.
     */
    private int currentIndex = -1;
    /** The shuffled order of the indexes, made when first needed in SHUFFLE mode or by shuffle. */
    List<Integer> shuffleOrder;
    private final Random random = new Random();

    Playlist() {
    }

    /**
     * True when a track type of the arrays is a remote file or a live stream: such a list is
     * loaded, expanded and saved by the screen's playlist manager. Asset-only lists are built at
     * once from the arrays.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesResId);
        String[] files = res.getStringArray(filesResId);
        // Only positions present in both arrays are checked, so extra files or extra types are
        // never looked at.
        for (int i = 0; i < types.length && i < files.length; i++) {
            // Returns on the first type that is not an asset; empty arrays give false.
            if (AudioItem.TrackType.fromCode(types[i]) != AudioItem.TrackType.ASSET) return true;
        }
        return false;
    }

    /** Callers call it before comparing two playlists; nothing needs setting up. */
    public static void prepare() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // -1 is excluded so that nothing counts as current while no item is chosen.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The index of the first item that is the same as item, or -1. */
    public int indexOf(AudioItem item) {
        // Items are compared with AudioItem.isSameAs, not by object identity.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) return i;
        }
        return -1;
    }

    /** The index of the first item with this uri, or -1. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri matches nothing.
            if (uri != null && uri.equals(items.get(i).uri)) return i;
        }
        return -1;
    }

    /** Same id: the same screen's playlist, whatever its items. */
    public boolean isSamePlaylist(Playlist other) {
        // A null id never matches, not even a playlist's own id.
        return other != null && id != null && id.equals(other.id);
    }

    /** The same object, or the same playlist with the same items in the same order. */
    public boolean matches(Playlist other) {
        if (other == this) return true;
        // Sizes are compared first so that other.items.get(i) stays in range in the loop.
        if (!isSamePlaylist(other) || other.size() != size()) return false;
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) return false;
        }
        return true;
    }

    /**
     * Moves to the next item and returns it, or returns null at the end of the list when repeat
     * is OFF (the index then stays). A track that COMPLETED under ONE_TRACK is played again; any
     * other repeat mode wraps around. SHUFFLE follows a shuffled order, made anew on each wrap.
     */
    public AudioItem next(AdvanceReason reason) {
        if (items.isEmpty()) return null;
        // Only a COMPLETED advance repeats the track; a MANUAL next under ONE_TRACK moves on and
        // wraps as ALL_TRACKS does. With no current item, it falls through to the normal move.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return getCurrentItem();
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            List<Integer> order = getShuffleOrder();
            // indexOf gives -1 when currentIndex is not in the order (for example -1 before
            // anything plays), so pos becomes 0 and play starts at the order's first entry.
            int pos = order.indexOf(currentIndex) + 1;
            // Past the last entry, OFF returns null and keeps the index. Otherwise a new order is
            // made with the current item first, and pos 1 skips it so the track does not play
            // twice in a row: five items ending on 3 with a new order [3,0,4,1,2] go to 0. A
            // single item keeps pos 0 and plays again.
            if (pos >= order.size()) {
                if (repeatMode == RepeatMode.OFF) return null;
                order = shuffle();
                pos = order.size() > 1 ? 1 : 0;
            }
            currentIndex = order.get(pos);
        } else {
            // From -1 this gives 0, the first item. With three items at index 2, index 3 is past
            // the end, so OFF returns null and the other modes go to 0.
            int index = currentIndex + 1;
            if (index >= items.size()) {
                if (repeatMode == RepeatMode.OFF) return null;
                index = 0;
            }
            currentIndex = index;
        }
        return getCurrentItem();
    }

    /**
     * Moves to the previous item and returns it. At the start of the list it wraps to the end
     * when repeat is on, and stays on the first item when repeat is OFF.
     */
    public AudioItem previous() {
        if (items.isEmpty()) return null;
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            List<Integer> order = getShuffleOrder();
            // When the current item is first in the order or not found (pos 0 less one, or -2), it
            // goes to the order's first entry under OFF and to its last entry otherwise.
            int pos = order.indexOf(currentIndex) - 1;
            if (pos < 0) pos = repeatMode == RepeatMode.OFF ? 0 : order.size() - 1;
            currentIndex = order.get(pos);
        } else {
            int index = currentIndex - 1;
            // With four items at index 0, OFF stays at 0 and returns that item again, while the
            // other modes go to 3; from -1 it lands the same way.
            if (index < 0) index = repeatMode == RepeatMode.OFF ? 0 : items.size() - 1;
            currentIndex = index;
        }
        return getCurrentItem();
    }

    private List<Integer> getShuffleOrder() {
        // A cached order is reused only while its size matches the item count, so a list that grew
        // or shrank gets a new order.
        return shuffleOrder == null || shuffleOrder.size() != items.size() ? shuffle() : shuffleOrder;
    }

    /** Makes a new shuffled order of the indexes and returns it. */
    List<Integer> shuffle() {
        List<Integer> indexes = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) indexes.add(i);
        // Uses the playlist's own Random, so successive shuffles draw from one sequence.
        Collections.shuffle(indexes, random);
        // The current item leads, so the shuffled order starts where playback is.
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf makes remove drop the value currentIndex; List.remove(int) would
            // drop whatever sits at that position instead.
            indexes.remove(Integer.valueOf(currentIndex));
            indexes.add(0, currentIndex);
        }
        // Stores the new order as shuffleOrder and returns it in one step.
        return shuffleOrder = indexes;
    }

    /**
     * Builds a playlist from a screen's four arrays (track files, titles, descriptions, track
     * types) and its attributes. It can be cancelled from another thread while it works.
     */
    public static class PlaylistExpander {
        public String id;
        public String name;
        public String folder;
        public String className;
        public String title;
        public String subtitle;
        public String description;
        public String author;
        public String category;
        public String genre;
        public String language;
        public String version;
        public String artwork;
        public PlaylistSource source = PlaylistSource.MANUAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile so that a cancel from another thread is seen by the loop in addTracks. It
         * reuses PlaylistLoader's states, and FAILED is never set here.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        /**
         * Leaves id and name null, so build gives a null id, and a null folder unless folder is
         * set.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds the tracks of the four resource arrays. */
        public PlaylistExpander withResources(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int typesResId) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
        }

        /**
         * Adds one item per file. A missing title, description or type is empty (an asset).
         * Stops early when cancelled.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Only PENDING moves to RUNNING, so a cancelled expander stays cancelled and the loop
            // adds nothing; a second call keeps appending after the first call's items.
            if (state == PlaylistLoader.LoaderState.PENDING) state = PlaylistLoader.LoaderState.RUNNING;
            // The item count follows files alone, so extra titles, descriptions or types are
            // ignored; a cancel between items keeps the items added so far.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                items.add(new AudioItem(files[i], i < titles.length ? titles[i] : "",
                        i < descriptions.length ? descriptions[i] : "",
                        AudioItem.TrackType.fromCode(i < types.length ? types[i] : null)));
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            // The folder falls back to the id, so asset paths default to id + "/" + uri.
            playlist.folder = folder != null ? folder : id;
            playlist.className = className;
            playlist.title = title;
            playlist.subtitle = subtitle;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.genre = genre;
            playlist.language = language;
            playlist.version = version;
            playlist.artwork = artwork;
            playlist.source = source;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            // The list is copied, so adding to the expander later does not change this playlist,
            // but the AudioItem objects are shared.
            playlist.items.addAll(items);
            // A cancelled expander still returns a playlist with whatever was added; only its
            // state shows the cancel.
            if (!isCancelled()) state = PlaylistLoader.LoaderState.FINISHED;
            return playlist;
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }
    }

    /**
     * Reads and writes a playlist's JSON file in the app's private files, with the time it was
     * written. Setting state to CANCELLED from another thread stops it between steps.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Another thread cancels by writing CANCELLED here; start checks for it before setting
         * RUNNING, and finish never replaces it.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was written, in milliseconds since the epoch; set by load and save. */
        public long timestamp;

        /**
         * Read only by save.
         */
        private Playlist playlist;
        /**
         * The parsed file that load keeps for getPlaylist; it is set only after the whole file has
         * been read without a cancel.
         */
        private JSONObject json;

        /** A loader for load and getPlaylist. */
        public PlaylistLoader() {
        }

        /** A loader that saves playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its timestamp. Throws FileNotFoundException when there is no file,
         * and IOException when it can't be read or parsed.
         */
        public void load(Context context, String filename) throws IOException {
            // A cancelled loader returns at once with no exception and no change of state, so
            // callers check isCancelled rather than wait for a throw.
            if (!start()) return;
            FileInputStream in;
            try {
                in = context.openFileInput(filename);
            } catch (IOException e) {
                // A missing file raises FileNotFoundException, a kind of IOException, which is
                // rethrown as it is once the state is FAILED.
                state = LoaderState.FAILED;
                throw e;
            }
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Reading stops early on a cancel; the return below then drops the partial bytes
                // and json is not set.
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) bytes.write(buffer, 0, n);
                if (isCancelled()) return;
                // A missing or non-numeric timestamp throws JSONException, which leaves as an
                // IOException wrapping it.
                json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                finish();
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            } finally {
                // The stream is closed on every path, the cancel return included.
                in.close();
            }
        }

        /** The playlist read by load, or null when nothing was read or it can't be parsed. */
        public Playlist getPlaylist(Context context) {
            // A loader cancelled after load gives null even when the file was read.
            if (json == null || isCancelled()) return null;
            try {
                JSONObject p = json.getJSONObject("playlist");
                // optString with a null fallback gives null for a missing key, so fields that save
                // left out come back as null. Items go straight into the expander's list rather
                // than through addTracks.
                PlaylistExpander expander = new PlaylistExpander(p.optString("id", null), p.optString("name", null));
                expander.folder = p.optString("folder", null);
                expander.className = p.optString("className", null);
                expander.title = p.optString("title", null);
                expander.subtitle = p.optString("subtitle", null);
                expander.description = p.optString("description", null);
                expander.author = p.optString("author", null);
                expander.category = p.optString("category", null);
                expander.genre = p.optString("genre", null);
                expander.language = p.optString("language", null);
                expander.version = p.optString("version", null);
                expander.artwork = p.optString("artwork", null);
                // source, repeatMode, shuffleMode and each item's type are required: a missing key
                // throws JSONException and an unknown name makes valueOf throw
                // IllegalArgumentException, and both end in FAILED and a null result.
                expander.source = PlaylistSource.valueOf(p.getString("source"));
                expander.repeatMode = RepeatMode.valueOf(p.getString("repeatMode"));
                expander.shuffleMode = ShuffleMode.valueOf(p.getString("shuffleMode"));
                JSONArray array = p.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
                            o.optString("description", null), AudioItem.TrackType.valueOf(o.getString("type")));
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.year = o.optString("year", null);
                    expander.items.add(item);
                }
                // The index and position are set after build because the expander carries neither
                // of them.
                Playlist result = expander.build();
                result.currentIndex = p.getInt("currentIndex");
                result.playbackPosition = p.getInt("playbackPosition");
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                state = LoaderState.FAILED;
                return null;
            }
        }

        /** Writes the playlist given to the constructor, stamped with the current time. */
        public void save(Context context, String filename) throws IOException {
            if (!start()) return;
            try {
                JSONObject p = new JSONObject();
                // org.json's put with a null value removes the key, so null fields are left out of
                // the file, and getPlaylist reads them back as null.
                p.put("id", playlist.id).put("name", playlist.name).put("folder", playlist.folder)
                        .put("className", playlist.className).put("title", playlist.title)
                        .put("subtitle", playlist.subtitle).put("description", playlist.description)
                        .put("author", playlist.author).put("category", playlist.category)
                        .put("genre", playlist.genre).put("language", playlist.language)
                        .put("version", playlist.version).put("artwork", playlist.artwork)
                        .put("source", playlist.source.name()).put("repeatMode", playlist.repeatMode.name())
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("currentIndex", playlist.currentIndex)
                        .put("playbackPosition", playlist.playbackPosition);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                p.put("items", array);
                // The same time goes into the file and into timestamp, so a later load reads back
                // exactly this value.
                long now = System.currentTimeMillis();
                byte[] bytes = new JSONObject().put("timestamp", now).put("playlist", p).toString().getBytes("UTF-8");
                // The last cancel check comes before the file is opened, because MODE_PRIVATE
                // truncates it on opening; a cancel therefore leaves the old file whole, and once
                // writing starts it runs to the end.
                if (isCancelled()) return;
                FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
                // timestamp and FINISHED are set only after the bytes are written and the stream
                // is closed without error.
                timestamp = now;
                finish();
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        private boolean start() {
            if (isCancelled()) return false;
            state = LoaderState.RUNNING;
            return true;
        }

        private void finish() {
            // A cancel that lands while the loader is running is kept rather than replaced by
            // FINISHED.
            if (!isCancelled()) state = LoaderState.FINISHED;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }
    }
}
