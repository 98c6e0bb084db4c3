package com.bridenix.listener;

import android.content.Intent;
import android.util.Log;

import com.bridenix.services.RegistrationIntentService;
import com.google.android.gms.iid.InstanceIDListenerService;

/**
 * Whenever the Instance ID token changes, registration runs again so the server and topic
 * subscriptions get the new token.
 */
public class FabInstanceIDListenerService extends InstanceIDListenerService {

    private static final String TAG = "FabAndroid";

    /**
     * Called if InstanceID token is updated.
     */
    @Override
    public void onTokenRefresh() {

        Log.i(TAG, "Token Refreshed");
        // Fetch updated Instance ID token and send it to the server.
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }
}
