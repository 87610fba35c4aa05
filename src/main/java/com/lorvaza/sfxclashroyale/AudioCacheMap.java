/*
 * Keeps a per-key record of cache state that the download code updates through the setters, which
 * create an item on first write, while the getters fall back to CacheItem.empty() so a read never
 * adds an entry. setStatus is the only setter that notifies itemStatusListener. save and load
 * round-trip the items as a JSON array, and load never overwrites a key already held, so entries
 * set in memory before a load win over the file. mergeFrom combines two maps, keeping one saved
 * file per key and deleting the other map's duplicate file.
 */
package com.lorvaza.sfxclashroyale;

import android.net.Uri;
import android.os.Environment;

import com.lorvaza.sfxclashroyale.CacheItem.CacheState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache's items by key (the remote file name), with their state, progress, saved flag
 * and downloaded file path. It is written to and read from a cache file as JSON. Status changes go
 * to itemStatusListener; files the map itself deletes are reported to deleteCallback.
 */
public class AudioCacheMap {

    /**
     * Told the outcome of each delete that mergeFrom starts: the other item's key, its path and
     * whether the delete succeeded.
     */
    public interface DeleteCallback {
        void onDeleteResult(String fileName, String filePath, boolean result);
    }

    /**
     * Placeholder map holding nothing.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * May be null, as in EMPTY; then delete results go unreported.
     */
    DeleteCallback deleteCallback;
    /**
     * Package-visible so the owning code can attach it; while null, status changes are stored but
     * not announced.
     */
    PlaylistLoader.ItemStatusListener itemStatusListener;

    /**
     * ConcurrentHashMap rejects null keys, which is why every public method checks fileName for
     * null first; its iterators also don't throw ConcurrentModificationException if save or
     * mergeFrom runs while another thread writes.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /**
     * The item for the key, made on first use.
     */
    private CacheItem item(String fileName) {
        // Only the setters reach this, so asking about an unknown key through getItem, getStatus
        // or isCached never creates an entry.
        CacheItem item = items.get(fileName);
        if (item == null) {
            item = new CacheItem(fileName);
            items.put(fileName, item);
        }
        return item;
    }

    public boolean hasItem(String fileName) {
        // The null check comes first because containsKey on this map throws on a null key.
        return fileName != null && items.containsKey(fileName);
    }

    /**
     * Never returns null: an unknown key gives the empty item.
     */
    public CacheItem getItem(String fileName) {
        // Same null guard as hasItem: a null key reads as unknown and gets the empty item.
        CacheItem item = (fileName != null) ? items.get(fileName) : null;
        return (item != null) ? item : CacheItem.empty();
    }

    /**
     * Adds an item read from a cache file unless the key is already held.
     */
    void putItem(CacheItem item) {
        // Keeps the first item seen for a key, so a duplicate key later in a file, or a key
        // already set in memory, is not replaced.
        if (!items.containsKey(item.fileName)) items.put(item.fileName, item);
    }

    public CacheState getStatus(String fileName) {
        return getItem(fileName).state;
    }

    public void setStatus(String fileName, CacheState newState) {
        if (fileName == null) return;
        // The state is stored before the listener runs, so a listener that calls getStatus sees
        // the new value.
        item(fileName).state = newState;
        if (itemStatusListener != null) itemStatusListener.onItemStatusChanged(fileName, newState);
    }

    public void setSaved(String fileName, boolean saved) {
        // Unlike setStatus, this and the other setters notify nobody.
        if (fileName != null) item(fileName).saved = saved;
    }

    public void setProgress(String fileName, int progress) {
        if (fileName != null) item(fileName).progress = progress;
    }

    /**
     * True when the item's file was downloaded and is marked saved.
     */
    public boolean isCached(String fileName) {
        return getItem(fileName).saved;
    }

    public String getFilePath(String fileName) {
        return getItem(fileName).toPath;
    }

    public void setFilePath(String fileName, String filePath) {
        if (fileName != null) item(fileName).toPath = filePath;
    }

    /**
     * The folder downloads are kept in: the app's own folder on external storage.
     */
    public String getDirectory() {
        // Built from the external storage root, so it needs no Context; makeFilePath puts every
        // download under it.
        return Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/Android/data/com.lorvaza.sfxclashroyale/files/audio_cache";
    }

    /**
     * A path in the cache folder for the remote file: its last path segment after the key's hash,
     * so two files of the same name from different places don't meet.
     */
    public String makeFilePath(String fileName) {
        // toHexString prints the hash as unsigned, so a negative hash gives eight hex digits and
        // no minus sign; for a key ending in /sounds/hit.ogg the name is that hex, "_" and
        // "hit.ogg".
        String name = Integer.toHexString(fileName.hashCode());
        String segment = Uri.parse(fileName).getLastPathSegment();
        // With no usable last segment, the file name is the hex hash alone.
        if (segment != null && segment.length() > 0) name = name + "_" + segment;
        return getDirectory() + "/" + name;
    }

    /**
     * Takes in the other map's items this map lacks, or holds unsaved while the other has them
     * saved. Where both hold a saved file for the key at different paths, this map's stays and the
     * other's file is deleted.
     */
    public void mergeFrom(AudioCacheMap other) {
        for (final CacheItem o : other.items.values()) {
            CacheItem mine = items.get(o.fileName);
            // The other's item is taken whole, replacing this map's object, when this map has none
            // for the key or only the other's is saved.
            if (mine == null || (!mine.saved && o.saved)) {
                items.put(o.fileName, o);
            } else if (o.saved && mine.saved && o.toPath.length() > 0 && !o.toPath.equals(mine.toPath)) {
                new FileDeleteTask(new FileDeleteTask.Callback() {
                    @Override
                    public void onComplete(boolean result) {
                        // Reports the other item's key and path, since that is the file the delete
                        // was run on.
                        if (deleteCallback != null) deleteCallback.onDeleteResult(o.fileName, o.toPath, result);
                    }
                }).execute(o.toPath);
            }
        }
    }

    /**
     * Writes all items to the stream as a JSON array.
     */
    void save(OutputStream out) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        for (CacheItem item : items.values()) {
            JSONObject o = new JSONObject();
            // These key names must match the ones load reads back.
            o.put("fileName", item.fileName);
            o.put("toPath", item.toPath);
            // Stored by enum name so load can use valueOf; a name that is no longer a CacheState
            // constant makes load throw IllegalArgumentException.
            o.put("state", item.state.name());
            o.put("progress", item.progress);
            o.put("saved", item.saved);
            array.put(o);
        }
        // Encoded as UTF-8 to match the reader that load opens.
        out.write(array.toString().getBytes("UTF-8"));
    }

    /**
     * Reads items written by save(); keys already held are kept as they are.
     */
    void load(InputStream in) throws IOException, JSONException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        StringBuilder text = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) text.append(line);
        JSONArray array = new JSONArray(text.toString());
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            // fileName is the one required field: getString throws JSONException when it is
            // missing, ending the load with the earlier items already added.
            CacheItem item = new CacheItem(o.getString("fileName"));
            // Missing optional fields fall back to an empty path, NONE, progress 0 and not saved.
            item.toPath = o.optString("toPath", "");
            item.state = CacheState.valueOf(o.optString("state", CacheState.NONE.name()));
            item.progress = o.optInt("progress");
            item.saved = o.optBoolean("saved");
            putItem(item);
        }
    }
}
