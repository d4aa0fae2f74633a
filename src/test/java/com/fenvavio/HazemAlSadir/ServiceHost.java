/*
 * Stands in for Android around AudioCacheService: it creates the service, delivers START with
 * start id 1, and from then on run moves every started service intent to the service it names
 * until none is left. Intents for AudioCacheService go to this one instance, so its in-memory
 * state carries across steps; any other class is built fresh as an IntentService for each intent.
 * The constructor resets static and executor state first, so it must run before a test registers
 * receivers.
 */
package com.fenvavio.HazemAlSadir;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does the system's part for the tests: a started AudioCacheService, and each service intent
 * that is started from then on run by the service it names, until none is left.
 */
final class ServiceHost {
    final AudioCacheService service;
    /**
     * Each delivery takes the next number, so every start carries a distinct id, as on a device.
     */
    private int startId = 1;

    ServiceHost() {
        // FileDeleter's background work runs at once; its result comes on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // LocalBroadcastManager keeps one instance in a static field, with the receivers of earlier
        // tests' services: each test gets a fresh one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        service = Robolectric.buildService(AudioCacheService.class,
                new Intent("com.fenvavio.HazemAlSadir.AudioCache.action.START")).create().get();
        service.onStartCommand(new Intent("com.fenvavio.HazemAlSadir.AudioCache.action.START"), 0, startId);
    }

    /**
     * Sends an intent with the action com.fenvavio.HazemAlSadir.AudioCache.action.NAME to the
     * service, then runs what it starts.
     */
    Intent action(String name) {
        // Only builds the intent; command sends it.
        return new Intent("com.fenvavio.HazemAlSadir.AudioCache.action." + name);
    }

    void command(Intent intent) {
        service.onStartCommand(intent, 0, ++startId);
        run();
    }

    /**
     * Runs every started service intent, and the main looper's work, until none is left.
     */
    @SuppressWarnings("unchecked")
    void run() {
        while (true) {
            // Idling first lets main-looper work from the last step, such as broadcasts and
            // FileDeleter results, finish and start further services before the queue is checked.
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (next == null) {
                return;
            }
            String name = next.getComponent().getClassName();
            if (name.equals(AudioCacheService.class.getName())) {
                service.onStartCommand(next, 0, ++startId);
                continue;
            }
            try {
                // Built, handled on this thread and destroyed for each intent; a class name that
                // does not load fails the test.
                Robolectric.buildIntentService((Class<? extends IntentService>) Class.forName(name), next)
                        .create().handleIntent().destroy();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }
}
