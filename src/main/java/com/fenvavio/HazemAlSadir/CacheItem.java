/*
 * Plain mutable record that AudioCacheMap stores per key and writes to JSON field by field.
 */
package com.fenvavio.HazemAlSadir;

/**
 * One entry of the audio cache: whether its file was cached, its download status and progress,
 * and where its file is.
 */
public class CacheItem {
    public enum Status {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public boolean cached;
    public Status status = Status.READY;
    public int progress;
    /**
     * Paths default to empty rather than null, and the eviction check calls length() on filePath.
     */
    public String filePath = "";
    public String alternatePath = "";

    /**
     * Returns a new item that is not cached, has no file and is READY.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
