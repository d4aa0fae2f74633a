package com.fenvavio.HazemAlSadir;

/**
 * Marks a component that manages the audio cache.
 */
public interface AudioCacheListener {
}
