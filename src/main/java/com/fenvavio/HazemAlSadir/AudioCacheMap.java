/*
 * Maps keys to mutable CacheItems in a LinkedHashMap kept in access order, so every get or put
 * moves a key to the end and iteration runs from least to most recently used. Setters go through
 * item(), which creates missing items, and each insertion may evict the eldest item and delete its
 * file. write and read store the map as a JSON array in iteration order, so the recency order
 * survives a round trip.
 */
package com.fenvavio.HazemAlSadir;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items by key, least recently used first. A setter on a missing key creates the item;
 * past maxEntries items the least recently used one goes and its file is deleted. The methods are
 * synchronized because a saver reads the map on its worker thread while the main thread changes it.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDelete(String key, String path, boolean success);
    }

    /**
     * With maxEntries 0 any item added is evicted by the same put, so EMPTY never holds anything.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private final int maxEntries;
    private final LinkedHashMap<String, CacheItem> items;

    public DeleteListener deleteListener;
    public ItemStatusListener itemStatusListener;

    public AudioCacheMap(int maxEntries, DeleteListener deleteListener) {
        this.maxEntries = maxEntries;
        this.deleteListener = deleteListener;
        // The third argument, true, selects access order instead of insertion order.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // LinkedHashMap calls this after every put, so at most one entry goes per put.
                // Example: with maxEntries 3, adding a fourth key makes size 4 > 3, and the least
                // recently used entry is removed.
                if (size() <= AudioCacheMap.this.maxEntries) {
                    return false;
                }
                String path = eldest.getValue().filePath;
                // Counts as success when there is no path, the file is already gone, or the delete
                // works; the entry is removed either way.
                boolean success = path.length() == 0 || !new File(path).exists() || new File(path).delete();
                // Runs on the thread doing the put, under the map's lock when the put comes from a
                // synchronized method.
                if (AudioCacheMap.this.deleteListener != null) {
                    AudioCacheMap.this.deleteListener.onDelete(eldest.getKey(), path, success);
                }
                return true;
            }
        };
    }

    /**
     * containsKey is not an access, so unlike exists and getItem it leaves the order unchanged.
     */
    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * Returns the cached flag of the item.
     */
    public synchronized boolean exists(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    /**
     * A missing key yields a fresh detached item, so changes made to it never reach the map.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized String getFilePath(String key) {
        return getItem(key).filePath;
    }

    public synchronized String getAlternatePath(String key) {
        return getItem(key).alternatePath;
    }

    public synchronized void setFilePath(String key, String path) {
        // Null is stored as an empty path, keeping filePath non-null for the eviction check.
        item(key).filePath = path != null ? path : "";
    }

    public synchronized void setFlag(String key, boolean cached) {
        item(key).cached = cached;
    }

    /**
     * The lock covers only the write; the listener is notified after it is released.
     */
    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            item(key).status = status;
        }
        notifyStatus(key, status);
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    /**
     * Both fields change in one locked step, so a reader never sees the new progress with the old
     * status.
     */
    public void setProgressStatus(String key, int progress, CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = item(key);
            item.progress = progress;
            item.status = status;
        }
        notifyStatus(key, status);
    }

    /**
     * Returns the path in the audio folder that the file downloaded for the key gets.
     */
    public String generatePath(String key) {
        try {
            // Each of the 16 digest bytes becomes two lowercase hex digits, a negative byte such
            // as -1 giving ff. The name is therefore 32 hex digits plus .mp3, and the same key
            // always maps to the same file.
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
            StringBuilder name = new StringBuilder();
            for (byte b : digest) {
                name.append(String.format("%02x", b));
            }
            return new File(getDirectory(), name.append(".mp3").toString()).getAbsolutePath();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns the app's audio folder.
     */
    public String getDirectory() {
        Context context = AudioApplication.getContext();
        return context != null ? new File(context.getFilesDir(), "audio").getAbsolutePath() : "";
    }

    /**
     * Adds copies of the other map's items; for a key in both, the other map's item stands.
     */
    public void merge(AudioCacheMap other) {
        // The copies are taken under the other map's lock and inserted under this one's, never
        // holding both, so two maps merging into each other cannot deadlock.
        Map<String, CacheItem> copy = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                CacheItem item = entry.getValue();
                CacheItem itemCopy = new CacheItem();
                itemCopy.cached = item.cached;
                itemCopy.status = item.status;
                itemCopy.progress = item.progress;
                itemCopy.filePath = item.filePath;
                itemCopy.alternatePath = item.alternatePath;
                copy.put(entry.getKey(), itemCopy);
            }
        }
        synchronized (this) {
            // putAll inserts in the other map's order, so merged items become the most recently
            // used, and each insertion may evict one of this map's eldest items.
            items.putAll(copy);
        }
    }

    /**
     * Writes the items as JSON, least recently used first.
     */
    public void write(File file) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // Only building the JSON holds the lock, and iterating entrySet is not an access, so
            // writing leaves the order unchanged.
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    array.put(new JSONObject()
                            .put("key", entry.getKey())
                            .put("cached", item.cached)
                            .put("status", item.status.name())
                            .put("progress", item.progress)
                            .put("filePath", item.filePath)
                            .put("alternatePath", item.alternatePath));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // Writing to a .tmp sibling and then renaming it means a failed write leaves the previous
        // file in place.
        File temp = new File(file.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(temp)) {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Unable to write " + file);
        }
    }

    /**
     * Reads a map that write() wrote. A missing file throws FileNotFoundException, a corrupt one
     * IOException.
     */
    public static AudioCacheMap read(File file, int maxEntries) throws IOException {
        byte[] data;
        try (InputStream in = new FileInputStream(file)) {
            data = readAll(in);
        }
        // Has no delete listener. If the file holds more than maxEntries items, the eldest are
        // evicted as they are read and their files are deleted.
        AudioCacheMap map = new AudioCacheMap(maxEntries, null);
        try {
            JSONArray array = new JSONArray(new String(data, StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.cached = object.getBoolean("cached");
                item.status = CacheItem.Status.valueOf(object.getString("status"));
                item.progress = object.getInt("progress");
                item.filePath = object.getString("filePath");
                item.alternatePath = object.getString("alternatePath");
                // Items are put in file order, which restores the order that write produced.
                map.items.put(object.getString("key"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Corrupt cache file " + file, e);
        }
        return map;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Get-or-create for the setters. get marks an existing key as most recently used; a new READY
     * item is put at the end and may evict the eldest.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void notifyStatus(String key, CacheItem.Status status) {
        // Reading the field once means a listener cleared by another thread between the check and
        // the call cannot cause a NullPointerException.
        ItemStatusListener listener = itemStatusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }
}
