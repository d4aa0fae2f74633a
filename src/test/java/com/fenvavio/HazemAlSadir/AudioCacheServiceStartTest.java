/*
 * Builds AudioCacheService the way Android starts it, created and then given a START intent with
 * start id 1, and checks two results. The "audio_cache" notification channel exists under the name
 * from the string resource, and onBind returns a LocalBinder that hands back this same instance.
 */
package com.fenvavio.HazemAlSadir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * Starts AudioCacheService as Android does: created, then its START intent.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceStartTest {
    @Test
    public void startCreatesTheChannelAndBindingHandsTheServiceBack() {
        Intent start = new Intent("com.fenvavio.HazemAlSadir.AudioCache.action.START");
        ServiceController<AudioCacheService> controller =
                Robolectric.buildService(AudioCacheService.class, start).create().startCommand(0, 1);
        AudioCacheService service = controller.get();

        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // A channel that was never created comes back null, which fails the test at the name
        // lookup below.
        NotificationChannel channel = manager.getNotificationChannel("audio_cache");
        assertEquals(service.getString(R.string.audio_manager_notification_channel), channel.getName().toString());

        @SuppressWarnings("unchecked")
        LocalBinder<AudioCacheService> binder = (LocalBinder<AudioCacheService>) service.onBind(start);
        assertSame(service, binder.getService());
    }
}
