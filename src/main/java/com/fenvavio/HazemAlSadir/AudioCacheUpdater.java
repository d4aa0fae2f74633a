/*
 * For each SET_DOWNLOADED intent, finds the map for EXTRA_AUDIO_CACHE_FILENAME: the registered map
 * first, then the file's contents, then a new empty map. It marks KEY as downloaded and writes the
 * map back to the same file. Every handled intent ends in one broadcast carrying KEY, and SAVED
 * also carries the path and the autoplay extras taken from the request.
 */
package com.fenvavio.HazemAlSadir;

import android.content.Intent;
import android.os.Parcelable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that records a finished download in a cache file other than the current one: it
 * marks KEY downloaded at PATH in that file's map (the registered one, else the one read from the
 * file) and saves the file, in the foreground like AudioCacheSaver. Results go out as local
 * broadcasts. Stopping the service cancels the update.
 */
public class AudioCacheUpdater extends AudioCacheWorker {
    private static final String ACTION_SET_DOWNLOADED = "com.fenvavio.HazemAlSadir.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST = "com.fenvavio.HazemAlSadir.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with another action are dropped without a broadcast, before the service enters
        // the foreground.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        startForeground();
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        String path = intent.getStringExtra(AudioCacheService.EXTRA_PATH);
        Intent broadcast;
        try {
            File file = getFileStreamPath(fileName);
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(file, AudioCacheService.getMaxCacheSize());
                } catch (FileNotFoundException e) {
                    // A missing file is not an error: the update starts from an empty map with the
                    // same size limit. A corrupt file falls through to ERROR.
                    map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
                }
            }
            // Checked after the read and before any change, so a cancelled update leaves both the
            // map and the file untouched.
            if (cancelled) {
                broadcast = new Intent(BROADCAST + "CANCELLED");
            } else {
                // setFilePath creates the item if it is missing. setStatus notifies the map's
                // status listener, which a map read here does not have.
                map.setFilePath(key, path);
                map.setFlag(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                map.write(file);
                broadcast = new Intent(BROADCAST + "SAVED");
                broadcast.putExtra(AudioCacheService.EXTRA_PATH, path);
                broadcast.putExtra(AudioCacheService.EXTRA_AUTOPLAY,
                        intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
                if (intent.hasExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT)) {
                    broadcast.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT,
                            (Parcelable) intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            broadcast = new Intent(BROADCAST + "ERROR");
        }
        stopForeground(true);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_KEY, key);
        localBroadcastManager.sendBroadcast(broadcast);
    }
}
