/*
 * Sends a GCM receive broadcast to the app and checks the whole path. The receiver starts
 * GCMIntentService under a wake lock, and the service handles the intent and releases the lock. A
 * plain message yields a notification titled with the game's name that opens the Unity activity; a
 * message of another type yields none.
 */
package com.lantano.gcmunityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import com.lantano.GameTest;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPowerManager;

public class GCMIntentServiceTest extends GameTest {

    private Notification push(Intent message) {
        activity.sendBroadcast(message.setAction("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()));
        // Broadcasts are delivered on the main looper, so it is idled before looking for the
        // started service.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());

        // Runs the queued intent through the service by hand; both tests then require the lock to
        // be released.
        Robolectric.buildIntentService(GCMIntentService.class, started).create().handleIntent();
        assertFalse(wakeLock.isHeld());
        // Gives null when nothing was posted under NOTIFICATION_GCM_ID.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(Constants.NOTIFICATION_GCM_ID);
    }

    @Test
    public void pushMessageBecomesANotification() {
        Notification notification = push(new Intent().putExtra("message", "Your energy is full"));

        assertEquals("Dungeon Raid", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your energy is full", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(UnityPlayerActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void aMessageOfAnotherTypePostsNothing() {
        // The GoogleCloudMessaging stub returns this extra as the message type instead of gcm, so
        // the text must not be posted.
        assertNull(push(new Intent().putExtra("message_type", "deleted_messages").putExtra("message", "x")));
    }
}
