/*
 * Saves one registered map per intent. The name in EXTRA_FILENAME selects both the map held by
 * AudioCacheService and the file under the app's files directory. The service stays in the
 * foreground for the whole step, and every non-null intent ends in one broadcast named by its
 * outcome.
 */
package com.fenvavio.HazemAlSadir;

import android.content.Intent;

import java.io.IOException;

/**
 * IntentService that writes the map registered with AudioCacheService.putCacheMap to its cache
 * file, in the foreground as a service started with startForegroundService must be. Results go out
 * as local broadcasts. Stopping the service cancels the save.
 */
public class AudioCacheSaver extends AudioCacheWorker {
    private static final String BROADCAST = "com.fenvavio.HazemAlSadir.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        startForeground();
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String result;
        // Cancellation is checked only before writing; once write starts it runs to the end.
        if (cancelled) {
            result = "CANCELLED";
        } else if (map == null) {
            // No map is registered under this file name.
            result = "ERROR";
        } else {
            try {
                map.write(getFileStreamPath(fileName));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        // Removes the notification before the result goes out.
        stopForeground(true);
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(broadcast);
    }
}
