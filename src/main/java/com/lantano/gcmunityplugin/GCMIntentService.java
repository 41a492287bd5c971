/*
 * Handles each message intent on a worker thread. It asks GoogleCloudMessaging for the message
 * type, posts a notification for ordinary messages using the "message" extra, and then calls
 * GCMBroadcastReceiver.completeWakefulIntent. The notification opens UnityPlayerActivity and
 * always uses the same fixed id, which GCMLantano.init cancels.
 */
package com.lantano.gcmunityplugin;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.unity3d.player.UnityPlayerActivity;

public class GCMIntentService extends IntentService {

    public GCMIntentService() {
        super("GCMIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GoogleCloudMessaging googleCloudMessaging = GoogleCloudMessaging.getInstance(this);
        String messageType = googleCloudMessaging.getMessageType(intent);

        Bundle extras = intent.getExtras();

        if (!extras.isEmpty()) {
            // Other types, such as deleted or send-error notices, and an empty bundle produce no
            // notification.
            if (messageType != null && messageType.equals(GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE)) {
                showNotification(extras.getString("message"));
            }
        }

        // Reached on every path after the checks, whether or not a notification was posted.
        GCMBroadcastReceiver.completeWakefulIntent(intent);
    }

    private void showNotification(String message) {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(getResources().getIdentifier("notify_icon_small", "drawable", getPackageName()))
                        .setContentTitle(getString(getResources().getIdentifier("app_name", "string", getPackageName())))
                        .setContentText(message)
                        .setDefaults(Notification.DEFAULT_ALL);
        Intent resultIntent = new Intent(this, UnityPlayerActivity.class);
        // Request code 0 and flags 0 mean every notification shares one PendingIntent for the
        // activity.
        PendingIntent resultPendingIntent = PendingIntent.getActivity (this, 0, resultIntent, 0);
        mBuilder.setContentIntent(resultPendingIntent);
        // Because the id is fixed, a new message replaces the shown notification instead of adding
        // another.
        mNotificationManager.notify(Constants.NOTIFICATION_GCM_ID, mBuilder.build());
    }
}
