package com.fenvavio.HazemAlSadir;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * IntentService that writes the map registered with AudioCacheService.putCacheMap to its cache
 * file, in the foreground as a service started with startForegroundService must be. Results go out
 * as local broadcasts. Stopping the service cancels the save.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST = "com.fenvavio.HazemAlSadir.AudioCacheSaver.broadcast.";
    // The workers' own notification, apart from the download notification of AudioCacheService
    static final int NOTIFICATION_ID = 1;

    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Puts a worker started with startForegroundService in the foreground, on the channel that
     * AudioCacheService creates.
     */
    static void startForeground(Service service) {
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
        service.startForeground(NOTIFICATION_ID, notification);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        this.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        startForeground(this);
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String result;
        if (cancelled) {
            result = "CANCELLED";
        } else if (map == null) {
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
        stopForeground(true);
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(broadcast);
    }
}
