/*
 * AudioCacheMap calls it after each setStatus or setProgressStatus, outside its lock.
 */
package com.fenvavio.HazemAlSadir;

/**
 * Told of every status change of a cache item.
 */
public interface ItemStatusListener {
    void onStatusChanged(String key, CacheItem.Status newStatus);
}
