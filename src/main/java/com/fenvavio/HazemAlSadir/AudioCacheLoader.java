/*
 * Loads one cache file per intent. The name in EXTRA_FILENAME selects a file under the app's files
 * directory, and AudioCacheMap.read parses it with the service's maximum size. The map is
 * registered only if the service was not stopped in the meantime. Every non-null intent ends in
 * one broadcast whose action suffix names the outcome.
 */
package com.fenvavio.HazemAlSadir;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that reads a cache file into a new AudioCacheMap and registers it with
 * AudioCacheService.putCacheMap. Results go out as local broadcasts. Stopping the service cancels
 * the load.
 */
public class AudioCacheLoader extends AudioCacheWorker {
    private static final String BROADCAST = "com.fenvavio.HazemAlSadir.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result;
        try {
            AudioCacheMap map = AudioCacheMap.read(getFileStreamPath(fileName), AudioCacheService.getMaxCacheSize());
            // A stop during the read discards the map instead of registering it.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.putCacheMap(fileName, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = cancelled ? "CANCELLED" : "ERROR";
        }
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        // Echoes the request's flag, default false, so the receiver gets it back with the result.
        broadcast.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,
                intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
        localBroadcastManager.sendBroadcast(broadcast);
    }
}
