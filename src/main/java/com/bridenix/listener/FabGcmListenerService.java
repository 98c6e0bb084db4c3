package com.bridenix.listener;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.bridenix.R;
import com.bridenix.views.activities.HomeActivity;
import com.google.android.gms.gcm.GcmListenerService;

/**
 * Receives GCM downstream messages and shows each one as a system notification that opens
 * HomeActivity.
 */
public class FabGcmListenerService extends GcmListenerService {

    private static final String TAG = "FabAndroid";

    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        Log.d(TAG, "Push Received");
        for (String key : data.keySet()) {
            Log.d(TAG, "key " + key + " Value" + data.get(key));
        }
        // A missing "msg" key gives null, so the notification is shown with no body text.
        String message = data.getString("msg");

        Log.d(TAG, "From: " + from);
        Log.d(TAG, "Message: " + message);

        if (from.startsWith("/topics/")) {
            // message received from some topic.
        }

        // Topic messages and direct messages go through the same path, so every push is shown.
        sendNotification(from, data);
    }

    /**
     * Create and show a simple notification containing the received GCM message.
     */
    private void sendNotification(String from, Bundle data) {
        String message = data.getString("msg");
        // The "l" value is passed on to HomeActivity as the "notifUrl" extra and is null when the
        // key is absent.
        String notifUrl = data.getString("l");
        Intent intent = new Intent(this, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("notifUrl", notifUrl);
        // FLAG_ONE_SHOT lets this pending intent fire only once. FLAG_UPDATE_CURRENT puts this push's
        // "l" into a pending intent that an earlier push left unsent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.launch_icon)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed id 0 makes each new push replace the previous notification instead of adding
        // another.
        notificationManager.notify(0, notificationBuilder.build());
    }
}
