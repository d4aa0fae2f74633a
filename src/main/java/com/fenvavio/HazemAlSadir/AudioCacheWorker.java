/*
 * Base for the cache services. onCreate gets the LocalBroadcastManager that every subclass answers
 * through, onDestroy raises the cancelled flag that subclasses poll, and startForeground gives
 * them a shared foreground notification.
 */
package com.fenvavio.HazemAlSadir;

import android.app.IntentService;
import android.app.Notification;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * A worker service of the audio cache: an IntentService that handles one intent at a time on its
 * worker thread and answers through local broadcasts. Stopping it while it works cancels it.
 */
abstract class AudioCacheWorker extends IntentService {
    // The workers' own notification, apart from the download notification of AudioCacheService
    private static final int NOTIFICATION_ID = 1;

    /**
     * Volatile because onDestroy sets it on the main thread while onHandleIntent reads it on the
     * worker thread. It is never reset, so it holds for the rest of the instance.
     */
    protected volatile boolean cancelled;
    protected LocalBroadcastManager localBroadcastManager;

    AudioCacheWorker(String name) {
        super(name);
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

    /**
     * Puts a worker started with startForegroundService in the foreground, on the channel that
     * AudioCacheService creates.
     */
    final void startForeground() {
        Notification notification = new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
        startForeground(NOTIFICATION_ID, notification);
    }
}
